/*
 * Holds a context, a private preferences file for planning widget navigation, and a channel slot
 * that stays null until assigned elsewhere.
 */
package app.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.MethodChannel;

public final class PlanningWidgetNavigation {
    public MethodChannel channel;
    public final Context context;
    public final SharedPreferences prefs;

    public PlanningWidgetNavigation(Context context) {
        // Unlike the other handlers, this one keeps the context as passed instead of its
        // application context.
        this.context = context;
        this.prefs = context.getSharedPreferences("planning_widget_navigation", 0);
    }
}
