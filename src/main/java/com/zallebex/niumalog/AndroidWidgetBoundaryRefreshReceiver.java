/*
 * Asks the compact and wide punch widget providers to redraw all their placed widgets whenever
 * this receiver fires, then passes the context to WidgetRefresher.
 */
package com.zallebex.niumalog;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.reminder.WidgetRefresher;

public final class AndroidWidgetBoundaryRefreshReceiver extends BroadcastReceiver {
    public static void broadcastWidgetUpdate(Context context, Class<?> cls) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls));
        // A provider with no widgets on any home screen gets no broadcast.
        if (appWidgetIds.length == 0) {
            return;
        }
        Intent intent = new Intent(context, cls);
        // The standard update action plus the ids extra makes the provider update exactly those
        // widgets.
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetIds", appWidgetIds);
        context.sendBroadcast(intent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        broadcastWidgetUpdate(context, NiumaPunchCompactWidgetProvider.class);
        broadcastWidgetUpdate(context, NiumaPunchWideWidgetProvider.class);
        WidgetRefresher.refresh(context);
    }
}
