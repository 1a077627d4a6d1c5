// Stand-in for the home_widget Flutter plugin's HomeWidgetBackgroundReceiver, which no registry
// serves here. It keeps the punch URIs it receives; running the Dart callback is the host's part.
package es.antonborri.home_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class HomeWidgetBackgroundReceiver extends BroadcastReceiver {
    /**
     * Static and never cleared here, so URIs from every receive accumulate.
     */
    public static final List<Uri> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent.getData());
    }
}
