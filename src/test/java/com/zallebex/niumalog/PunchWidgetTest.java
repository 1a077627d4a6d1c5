/*
 * Checks the punch home-screen widgets against values synced into the HomeWidgetPreferences store.
 * It covers what each layout shows, which URI a punch tap sends to HomeWidgetBackgroundReceiver,
 * the location service used when fine location is granted, and the boundary refresh alarm armed
 * over the widget_scheduler channel. clockAt fixes the default zone so the wall clock reads a
 * chosen time, synced writes the preference values, and place creates a widget whose view the
 * other helpers read or tap. The zone and the received URIs are static, so tearDown resets both
 * after every test.
 */
package com.zallebex.niumalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PunchWidgetTest {
    public static final long HOUR = 3600000L;
    /**
     * Read once when the class loads, before any test moves the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        HomeWidgetBackgroundReceiver.received.clear();
    }

    /** Sets a default zone whose clock reads hh:mm now, so no test depends on the hour it runs: today's 09:00. */
    public static long clockAt(int hour, int minute) {
        // Minutes from the current UTC minute to the wanted one, modulo a day; values over 720
        // become negative so the offset stays within ±12 hours. For example, at 02:00 UTC asking
        // for 15:30 gives 930 − 120 = 810, so −630 minutes, and 02:00 − 10:30 reads 15:30.
        long offset = Math.floorMod(hour * 60 + minute - System.currentTimeMillis() / 60000, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (offset > 720 ? offset - 1440 : offset) * 60)));
        // The local clock matches hh:mm only to the minute, since the seconds carry over from the
        // current time.
        return ZonedDateTime.now().with(LocalTime.of(9, 0)).toInstant().toEpochMilli();
    }

    /** Widget sync values: working or not since activeStart, lunch 12:00–13:00. */
    public static SharedPreferences.Editor synced(boolean working, long activeStart) {
        // The editor is returned uncommitted so callers can add keys before commit, and clear()
        // first drops values another test left; lunch 720–780 are minutes after midnight.
        return RuntimeEnvironment.getApplication().getSharedPreferences("HomeWidgetPreferences", 0).edit().clear()
                .putBoolean("widget_sync_is_working", working).putLong("widget_sync_active_start_at", activeStart)
                .putLong("widget_sync_last_updated_at", activeStart).putBoolean("widget_sync_has_lunch_break", true)
                .putInt("widget_sync_lunch_start_minutes", 720).putInt("widget_sync_lunch_end_minutes", 780);
    }

    public static View place(Class<? extends AppWidgetProvider> provider, int layout) {
        var manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget makes a new widget of the provider with the given layout, and getViewFor
        // returns the view drawn for that widget.
        return manager.getViewFor(manager.createWidget(provider, layout));
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static long shownSeconds(View view) {
        // A Chronometer shows elapsedRealtime minus its base, so this is the number of seconds it
        // displays.
        return (SystemClock.elapsedRealtime() - ((Chronometer) view.findViewById(R.id.widget_chronometer)).getBase()) / 1000;
    }

    /** Taps the punch button: the URI HomeWidgetBackgroundReceiver got. */
    public static String punch(View view) {
        view.findViewById(R.id.widget_punch_btn).performClick();
        // The click sends a pending broadcast, which only reaches the receiver once the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return HomeWidgetBackgroundReceiver.received.get(HomeWidgetBackgroundReceiver.received.size() - 1).toString();
    }

    @Test
    public void wideWidgetShowsWorkTimeLessLunchAndClocksOut() {
        long nine = clockAt(15, 30);
        synced(true, nine).commit();
        long before = System.currentTimeMillis();
        View view = place(NiumaPunchWideWidgetProvider.class, R.layout.widget_punch_wide);
        long shown = shownSeconds(view);
        // Started at 09:00 and read at 15:30, six and a half hours less the one-hour lunch is
        // 19800 s; the bounds allow for the seconds within the minute and the time the test takes.
        assertTrue(shown >= (before - nine - HOUR) / 1000 && shown <= (System.currentTimeMillis() - nine - HOUR) / 1000);
        assertEquals("上班中", text(view, R.id.widget_status_text));
        assertEquals("niuma://widget?action=clock_out", punch(view));
    }

    @Test
    public void compactWidgetClearsItsQuoteAndPunchesWithLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clocked out ten minutes ago, with an off-work quote synced.
        synced(false, 0).putLong("widget_sync_last_clock_out_at", System.currentTimeMillis() - 600000)
                .putString("current_quote_state", "off_work").putString("quote_sync_current_text", "下班了").commit();
        View view = place(NiumaPunchCompactWidgetProvider.class, R.layout.widget_punch_compact);
        ((TextView) view.findViewById(R.id.widget_compact_quote_text)).setText("旧的");
        new NiumaPunchCompactWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
        // onUpdate clears the compact quote text shown before, even though a quote is synced.
        assertEquals("", text(view, R.id.widget_compact_quote_text));
        assertEquals("已下班", text(view, R.id.widget_status_text));

        // With fine location granted, the tap starts the location service instead of broadcasting
        // at once.
        view.findViewById(R.id.widget_punch_btn).performClick();
        var started = shadowOf(app).getNextStartedService();
        assertEquals(NiumaWidgetPunchLocationService.class.getName(), started.getComponent().getClassName());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // The service takes the last known GPS location, runs briefly in the foreground and adds
        // the coordinates to the clock_in URI.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        var shadow = shadowOf(Robolectric.buildService(NiumaWidgetPunchLocationService.class, started).create().startCommand(0, 1).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24013, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped() && shadow.isStoppedBySelf());
        assertEquals("niuma://widget?action=clock_in&latitude=31.25&longitude=121.5",
                HomeWidgetBackgroundReceiver.received.get(0).toString());
    }

    @Test
    public void boundaryRefreshIsArmedAndCancelledAndItsFiringRedrawsAndReArms() throws Exception {
        long nine = clockAt(10, 30);
        View compact = place(NiumaPunchCompactWidgetProvider.class, R.layout.widget_punch_compact);
        View wide = place(NiumaPunchWideWidgetProvider.class, R.layout.widget_punch_wide);
        synced(true, nine).commit();
        var messenger = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get().getFlutterEngine().getDartExecutor();
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        var args = Map.of("isWorking", true, "activeStartAtMillis", nine, "hasLunchBreak", true,
                "lunchStartMinutes", 720, "lunchEndMinutes", 780);
        assertEquals("success", messenger.send("niuma/widget_scheduler", "updateBoundaryRefresh", args).kind);
        // Started at 09:00 and read at 10:30, the next boundary is the lunch start at 12:00, three
        // hours on.
        assertEquals(nine + 3 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
        var operation = alarms.peekNextScheduledAlarm().operation;
        assertEquals("success", messenger.send("niuma/widget_scheduler", "cancelBoundaryRefresh", null).kind);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Robolectric hands an explicit broadcast to every receiver of its action; Android only to
        // the component it names, as here.
        shadowOf(app).clearRegisteredReceivers();
        // The pending intent is fired after the cancel, and each broadcast it produced is handed
        // to a new instance of the class its component names.
        operation.send();
        var sent = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < sent.size(); i++) {
            ((BroadcastReceiver) Class.forName(sent.get(i).getComponent().getClassName()).getDeclaredConstructor()
                    .newInstance()).onReceive(app, sent.get(i));
        }
        assertEquals("上班中", text(compact, R.id.widget_status_text));
        assertEquals("上班中", text(wide, R.id.widget_status_text));
        // Firing redraws both widgets and re-arms one alarm at the same boundary, since the clock
        // still reads before lunch.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(nine + 3 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The receiver re-arms by itself from the synced values, with no widget redrawn.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        // An empty intent is enough, because the receiver reads the synced values itself.
        new AndroidWidgetBoundaryRefreshReceiver().onReceive(app, new Intent());
        assertEquals(nine + 3 * HOUR, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
