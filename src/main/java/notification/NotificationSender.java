/*
 * Wraps NotificationManager, fetched once; posting an existing tag and id pair replaces that
 * notification, and cancelling removes it.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels the app's notifications by tag and id.
 */
public final class NotificationSender {
    private final NotificationManager manager;

    public NotificationSender(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public void cancel(String tag, int id) {
        manager.cancel(tag, id);
    }

    public void post(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
