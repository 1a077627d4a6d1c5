/*
 * Gives each planning widget size a shared provider that renders every requested widget id through
 * PlanningWidgetBuilder using the size's WeekLayout span, then reschedules the midnight refresh
 * alarm. Size changes re-render just the affected widget, and deleting widgets clears their saved
 * entries in the "planning_widget_browse" preferences.
 */
package app.reminder;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;


public abstract class BasePlanningWidget extends AppWidgetProvider {

    /**
     * Passed unchanged to PlanningWidgetBuilder for every widget this provider renders.
     */
    public final WeekLayout span;

    public BasePlanningWidget(WeekLayout widgetSpan) {
        this.span = widgetSpan;
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Entries in this preferences file are keyed by the widget id as a decimal string, so each
        // deleted id removes its own key and leaves other widgets' keys untouched.
        SharedPreferences.Editor editor = context.getSharedPreferences("planning_widget_browse", 0).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(String.valueOf(appWidgetId));
        }
        editor.apply();
    }

    @Override
    public final void onDisabled(Context context) {
        // scheduleMidnightRefresh cancels the alarm when no listed provider still reports any
        // widget ids, and otherwise keeps it set for the next midnight.
        WidgetUpdater.scheduleMidnightRefresh(context);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i : appWidgetIds) {
            RemoteViews buildRemoteViews = PlanningWidgetBuilder.INSTANCE.buildRemoteViews(context, i, this.span);
            appWidgetManager.updateAppWidget(i, buildRemoteViews);
        }
        WidgetUpdater.scheduleMidnightRefresh(context);
    }
}
