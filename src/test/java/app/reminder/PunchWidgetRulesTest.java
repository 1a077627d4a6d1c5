/*
 * Checks the punch widget's rules through the wide provider and two static helpers. In the drawn
 * view it covers breaks, shift expiry, labels and quotes, and it also checks when the cooldown
 * counts as elapsed and when the next refresh alarm is set. Stored values are written with helpers
 * from PunchWidgetTest, the widget is drawn once by wide() and redrawn after each change, and that
 * class's tearDown runs after every test.
 */
package app.reminder;

import static app.reminder.PunchWidgetProvider.isCooldownElapsed;
import static app.reminder.WidgetRefresher.nextBoundary;
import static com.zallebex.niumalog.PunchWidgetTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.zallebex.niumalog.NiumaPunchWideWidgetProvider;
import com.zallebex.niumalog.PunchWidgetTest;
import com.zallebex.niumalog.R;

import java.time.ZoneOffset;
import java.util.List;

import kotlin.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PunchWidgetRulesTest {
    static final long DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs PunchWidgetTest's own cleanup, since this class stores its values through that
        // class's helpers.
        new PunchWidgetTest().tearDown();
    }

    private View wide() {
        return place(NiumaPunchWideWidgetProvider.class, R.layout.widget_punch_wide);
    }

    /** Redraws the one wide widget placed, from the stored values. */
    private void redraw() {
        new NiumaPunchWideWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {1});
    }

    @Test
    public void overlappingBreaksAreTakenOffTheTimerOnceAndABreakStopsIt() {
        long nine = clockAt(15, 30);
        // The break windows 720–780 and 750–810 overlap, and their union 720–810 is 90 minutes, so
        // 5400 seconds come off the timer once, not 120 minutes.
        synced(true, nine).putString("widget_sync_work_break_json", "{\"enabled\": true, \"windows\": ["
                + "{\"startMinutes\": 720, \"endMinutes\": 780}, {\"startMinutes\": 750, \"endMinutes\": 810}]}")
                .putString("widget_sync_top_label", "摸鱼中").commit();
        long before = System.currentTimeMillis();
        View view = wide();
        long shown = shownSeconds(view);
        // The shown value is bracketed by elapsed seconds taken before and after drawing, each
        // less 5400.
        assertTrue(shown >= (before - nine) / 1000 - 5400 && shown <= (System.currentTimeMillis() - nine) / 1000 - 5400);
        assertEquals("摸鱼中", text(view, R.id.widget_status_text));

        // 12:45 lies inside the break, so status and chronometer both read 休息中 and the quote
        // attribution is empty.
        clockAt(12, 45);
        redraw();
        assertEquals("休息中", text(view, R.id.widget_status_text));
        assertEquals("休息中", text(view, R.id.widget_chronometer));
        assertEquals("", text(view, R.id.widget_quote_attribution));
    }

    @Test
    public void aShiftExpiresAfter24HoursAndAnHourLaterTheDayIsNotStarted() {
        clockAt(15, 30);
        long now = System.currentTimeMillis();
        // A shift started 24.5 hours ago is past the 24-hour expiry but within the following hour.
        synced(true, now - DAY - HOUR / 2).putString("widget_sync_top_label", "上班中")
                .putString("widget_sync_action_label", "打卡下班").commit();
        View view = wide();
        assertEquals("已下班", text(view, R.id.widget_status_text));
        // The expected timer is 86400 − 3600 seconds, and the button offers clock-in again.
        assertEquals(86400 - 3600, shownSeconds(view));
        assertEquals("打卡上班", text(view, R.id.widget_punch_btn));
        assertEquals("niuma://widget?action=clock_in", punch(view));

        // 26 hours is beyond 24 + 1, so the day reads as not started and the timer is 0.
        synced(true, now - DAY - 2 * HOUR).commit();
        redraw();
        assertEquals("未上班", text(view, R.id.widget_status_text));
        assertEquals(0, shownSeconds(view));
    }

    @Test
    public void cooldownEndsMoreThanAnHourAfterClockOutOrAtTheIdleTransition() {
        long now = System.currentTimeMillis();
        // A clock-out in the future or only 59 minutes ago has not finished its cooldown.
        assertFalse(isCooldownElapsed(now + 60000, null) || isCooldownElapsed(now - HOUR + 60000, null));
        // No clock-out counts as elapsed, and so does one more than an hour ago.
        assertTrue(isCooldownElapsed(null, null) && isCooldownElapsed(now - HOUR - 1000, null));
        // A transition time already passed ends the cooldown even one minute after clock-out, and
        // one still ahead keeps it running even two hours after clock-out.
        assertTrue(isCooldownElapsed(now - 60000, now - 1000));
        assertFalse(isCooldownElapsed(now - 2 * HOUR, now + 60000));
    }

    @Test
    public void labelAndQuoteFollowTheirPrecedence() {
        long nine = clockAt(15, 30);
        // The two copy-mode sources hold different values, and the expected button and quote texts
        // pin down which is used.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.pref_copy_mode", "dark_humor").commit();
        synced(true, nine).putString("widget_sync_copy_mode", "normal").putString("widget_sync_top_label", "摸鱼中")
                .putString("current_quote_state", "idle").putString("quote_sync_current_text", "不合时").commit();
        View view = wide();
        assertEquals("摸鱼中", text(view, R.id.widget_status_text));
        assertEquals("福报耗尽", text(view, R.id.widget_punch_btn));
        assertEquals("“人到工位，魂到下午。”", text(view, R.id.widget_quote_text));

        // A blank label falls back to 已接福报, and quote text is trimmed without adding a second pair
        // of quotes.
        synced(true, nine).putString("widget_sync_top_label", " ").putString("current_quote_state", "working")
                .putString("quote_sync_current_text", " “自带引号” ").commit();
        redraw();
        assertEquals("已接福报", text(view, R.id.widget_status_text));
        assertEquals("“自带引号”", text(view, R.id.widget_quote_text));

        // Off shift, the 摸鱼中 label is not used, and the idle quote 明天见 is shown wrapped in quotes.
        synced(false, 0).putLong("widget_sync_last_clock_out_at", nine).putString("widget_sync_top_label", "摸鱼中")
                .putString("current_quote_state", "off_work").putString("quote_sync_current_text", "不合时")
                .putString("next_idle_quote_text", "明天见").commit();
        redraw();
        assertEquals("未上班", text(view, R.id.widget_status_text));
        assertEquals("“明天见”", text(view, R.id.widget_quote_text));
    }

    @Test
    public void nextBoundaryIsTheEarliestChangeAndNoneCancelsTheAlarm() {
        long nine = 20150 * DAY + 9 * HOUR, ten = nine + HOUR; // 2025-03-03 09:00 UTC
        var lunch = new WorkBreakSchedule(ZoneOffset.UTC, List.of(new Pair<>(720, 780)), true);
        // On shift at 10:00 the break start at 12:00 is the earliest change, and just after 12:00
        // the next is its end at 13:00.
        assertEquals(nine + 3 * HOUR, (long) nextBoundary(ten, true, nine, null, null, lunch));
        assertEquals(nine + 4 * HOUR, (long) nextBoundary(nine + 3 * HOUR + 1, true, nine, null, null, lunch));
        // At 15:00 with the break over, the next change is the shift's 24-hour expiry.
        assertEquals(nine + DAY, (long) nextBoundary(nine + 6 * HOUR, true, nine, null, null, lunch));
        // A shift started at 10:00 yesterday expired at 10:00 today, so at 10:30 the next change
        // is one hour later.
        assertEquals(ten + HOUR, (long) nextBoundary(ten + HOUR / 2, true, ten - DAY, null, null, lunch));
        // Off shift, the change comes 1 ms past an hour after clock-out, the first moment the
        // cooldown counts as elapsed.
        assertEquals(ten + HOUR + 1, (long) nextBoundary(ten + HOUR / 2, false, nine, ten, null, lunch));
        assertEquals(ten + HOUR / 4, (long) nextBoundary(ten, false, null, nine, ten + HOUR / 4, lunch));
        // With both the clock-out cooldown and the transition already past, there is no boundary.
        assertNull(nextBoundary(ten, false, null, nine - HOUR, nine, lunch));

        long now = System.currentTimeMillis();
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        WidgetRefresher.scheduleBoundary(app, true, now - HOUR, null, null, false, 720, 840, null);
        // Nothing earlier than the 24-hour expiry is expected, so the alarm lands one day after
        // the shift start.
        assertEquals(now - HOUR + DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
        WidgetRefresher.scheduleBoundary(app, false, null, now - 2 * HOUR, null, false, 720, 840, null);
        // With no boundary ahead, scheduling is expected to leave no alarm at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
