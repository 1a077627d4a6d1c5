package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zallebex.niumalog.NiumaPlanningWidgetBoundaryReceiver;
import com.zallebex.niumalog.NiumaScheduleMediumWidgetProvider;
import com.zallebex.niumalog.NiumaScheduleWidgetProvider;
import com.zallebex.niumalog.NiumaTodoLargeWidgetProvider;
import com.zallebex.niumalog.NiumaTodoMediumWidgetProvider;
import com.zallebex.niumalog.NiumaTodoWidgetProvider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class WidgetUpdater {

    public static final Object providerSpans = MapsKt.mapOf(new Pair(NiumaScheduleWidgetProvider.class, WeekLayout.FIVE_WEEKS), new Pair(NiumaScheduleMediumWidgetProvider.class, WeekLayout.TWO_WEEKS), new Pair(NiumaTodoWidgetProvider.class, null), new Pair(NiumaTodoMediumWidgetProvider.class, null), new Pair(NiumaTodoLargeWidgetProvider.class, null));

    public static final void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Map.Entry entry : (Set<Map.Entry>) ((Map) providerSpans).entrySet()) {
            Class cls = (Class) entry.getKey();
            WeekLayout widgetSpan = (WeekLayout) entry.getValue();
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
            for (int i : appWidgetIds) {
                RemoteViews buildRemoteViews = PlanningWidgetBuilder.INSTANCE.buildRemoteViews(context, i, widgetSpan);
                appWidgetManager.updateAppWidget(i, buildRemoteViews);
            }
        }
        scheduleMidnightRefresh(context);
    }

    public static void scheduleMidnightRefresh(Context context) {
        Object obj;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // The same request code and target each time yield the same PendingIntent, so a new
        // schedule replaces the earlier alarm and cancel removes it.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 60305, new Intent(context, NiumaPlanningWidgetBoundaryReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Set keySet = ((Map) providerSpans).keySet();
        // With no provider classes listed, there is nothing to refresh, so any pending alarm is
        // cleared.
        if (keySet != null && keySet.isEmpty()) {
            alarmManager.cancel(broadcast);
            return;
        }
        // Stops at the first provider that has widgets; obj stays null only when every provider
        // reports zero ids.
        Iterator it = keySet.iterator();
        while (true) {
            if (it.hasNext()) {
                obj = it.next();
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, (Class<?>) obj));
                if (appWidgetIds.length != 0) {
                    break;
                }
            } else {
                obj = null;
                break;
            }
        }
        if (obj == null) {
            alarmManager.cancel(broadcast);
            return;
        }
        // Targets 1.5 seconds past the next local midnight; for example, at 22:10 the alarm is set
        // for 00:00:01.5 the next day. RTC does not wake the device, and setAndAllowWhileIdle lets
        // the system deliver it late but still allows it while idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, LocalDate.now().plusDays(1L).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 1500, broadcast);
    }
}
