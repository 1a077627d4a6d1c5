/*
 * Redraws every planning widget on any broadcast it receives, ignoring what the intent contains.
 */
package com.zallebex.niumalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.WidgetUpdater;

public final class NiumaPlanningWidgetBoundaryReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        WidgetUpdater.updateAll(context);
    }
}
