/*
 * Keeps one alarm armed for the next moment the punch widgets must redraw without user input. Both
 * refresh overloads funnel into scheduleBoundary: one reads the values last synced to shared
 * preferences, the other takes the values just drawn. scheduleBoundary turns the break settings
 * into a WorkBreakSchedule through breakSchedule, asks nextBoundary for the earliest future
 * candidate, then either arms or cancels the same PendingIntent. Because every call builds an
 * identical PendingIntent, each call replaces or removes the alarm set by the previous one.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zallebex.niumalog.AndroidWidgetBoundaryRefreshReceiver;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

/**
 * Arms the request-code-44021 broadcast that redraws the punch widgets at the next moment their
 * content changes on its own: a break's start or end, the 24-hour auto clock-out, the end of the
 * one-hour cooldown after clock-out, or the idle transition. Cancels it when there is none.
 */
public final class WidgetRefresher {
    /**
     * One hour in milliseconds; it is the cooldown length after clock-out.
     */
    static final long HOUR = 3600000L;
    /**
     * One day in milliseconds; it is both the auto clock-out span after a shift start and the
     * look-ahead window for breaks.
     */
    static final long DAY = 86400000L;

    private WidgetRefresher() {
    }

    /** Re-arms from the values the app last synced to HomeWidgetPreferences. */
    public static void refresh(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", 0);
        // A stored 0 means "not set" and is turned into null before scheduling, so nextBoundary
        // never sees an epoch-zero timestamp.
        long activeStart = prefs.getLong("widget_sync_active_start_at", 0);
        long lastClockOut = prefs.getLong("widget_sync_last_clock_out_at", 0);
        long idleTransition = prefs.getLong("widget_sync_idle_transition_at", 0);
        // The lunch defaults 720 and 840 are minutes of the day, that is 12:00 and 14:00.
        scheduleBoundary(context, prefs.getBoolean("widget_sync_is_working", false),
                activeStart > 0 ? activeStart : null, lastClockOut > 0 ? lastClockOut : null,
                idleTransition > 0 ? idleTransition : null, prefs.getBoolean("widget_sync_has_lunch_break", false),
                prefs.getInt("widget_sync_lunch_start_minutes", 720), prefs.getInt("widget_sync_lunch_end_minutes", 840),
                prefs.getString("widget_sync_work_break_json", null));
    }

    /** Re-arms from the values the punch widgets have just been drawn from. */
    public static void refresh(Context context, boolean isWorking, Long activeStartAtMillis, Long lastClockOutAtMillis,
            Long idleTransitionAtMillis, boolean hasLunchBreak, int lunchStartMinutes, int lunchEndMinutes,
            String workBreakSettingsJson) {
        scheduleBoundary(context, isWorking, activeStartAtMillis, lastClockOutAtMillis, idleTransitionAtMillis,
                hasLunchBreak, lunchStartMinutes, lunchEndMinutes, workBreakSettingsJson);
    }

    public static void scheduleBoundary(Context context, boolean isWorking, Long activeStartAtMillis,
            Long lastClockOutAtMillis, Long idleTransitionAtMillis, boolean hasLunchBreak, int lunchStartMinutes,
            int lunchEndMinutes, String workBreakSettingsJson) {
        // The clock is read once here, so every candidate in nextBoundary is compared against the
        // same instant.
        Long next = nextBoundary(System.currentTimeMillis(), isWorking, activeStartAtMillis, lastClockOutAtMillis,
                idleTransitionAtMillis, breakSchedule(hasLunchBreak, lunchStartMinutes, lunchEndMinutes, workBreakSettingsJson));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Request code 44021 plus the explicit receiver intent identify the alarm, so later cancel
        // or set calls act on this same alarm instead of adding a second one.
        PendingIntent intent = PendingIntent.getBroadcast(context, 44021,
                new Intent(context, AndroidWidgetBoundaryRefreshReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next == null) {
            alarms.cancel(intent);
        } else {
            // RTC uses wall-clock time and does not wake the device; setAndAllowWhileIdle may fire
            // during Doze but is not exact.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC, next, intent);
        }
    }

    /** The synced work-break settings, else the single lunch window, as the widget reads them. */
    static WorkBreakSchedule breakSchedule(boolean hasLunchBreak, int lunchStart, int lunchEnd, String json) {
        try {
            // A null or empty string skips parsing; both cases, and any exception while parsing,
            // fall through to the single lunch window.
            if (json != null && !json.isEmpty()) {
                return ReminderScheduler.parseWindows(new JSONObject(json));
            }
        } catch (Exception e) {
            // falls back to the lunch window, as the widget does
        }
        // A valid window starts at 0..1439 and ends at 1..1440 after its start; for example
        // 720/840 passes, while 840/720 leaves no window and a disabled schedule.
        boolean validLunch = lunchStart >= 0 && lunchStart < 1440 && lunchEnd >= 0 && lunchEnd < 1441 && lunchEnd > lunchStart;
        List<Pair<Integer, Integer>> windows = validLunch
                ? CollectionsKt.listOf(new Pair<>(lunchStart, lunchEnd)) : new ArrayList<>();
        // A null zone makes WorkBreakSchedule use the system default zone each time it is queried.
        return new WorkBreakSchedule(null, windows, hasLunchBreak && validLunch);
    }

    /** The first moment after now at which the punch widgets change by themselves; null if none. */
    static Long nextBoundary(long now, boolean isWorking, Long activeStartAt, Long lastClockOutAt,
            Long idleTransitionAt, WorkBreakSchedule breaks) {
        List<Long> candidates = new ArrayList<>();
        // The upper bound keeps activeStartAt + DAY from overflowing a long in the sums below.
        boolean startKnown = activeStartAt != null && activeStartAt > 0 && activeStartAt <= Long.MAX_VALUE - DAY;
        // For example, with a start at T and now at T + DAY or later, the shift counts as auto
        // clocked out.
        boolean expired = isWorking && startKnown && now >= activeStartAt + DAY;
        if (expired) {
            // an expired shift counts as clocked out at its auto clock-out, idle an hour later
            lastClockOutAt = activeStartAt + DAY;
            idleTransitionAt = lastClockOutAt + HOUR;
        } else if (isWorking) {
            if (startKnown) {
                // The auto clock-out moment is a candidate even when it is beyond the break
                // look-ahead.
                candidates.add(activeStartAt + DAY);
            }
            // Only breaks within the next day are considered; a later break becomes a candidate
            // once a following refresh brings it into range.
            for (Pair<Long, Long> span : breaks.breaksBetween(now, now + DAY)) {
                candidates.add(span.getFirst());
                // an end at now + DAY is where the span was clipped, not where the break ends
                if (span.getSecond() < now + DAY) {
                    candidates.add(span.getSecond());
                }
            }
        }
        // Reached for a clocked-out user and for an expired shift, whose values were just filled
        // in above.
        if ((!isWorking || expired) && lastClockOutAt != null && lastClockOutAt > 0) {
            // the cooldown ends at the idle transition, else strictly more than an hour after clock-out
            candidates.add(idleTransitionAt != null && idleTransitionAt > 0 ? idleTransitionAt : lastClockOutAt + HOUR + 1);
        }
        Long next = null;
        // Candidates at or before now are dropped. For example, with now = 1000 and candidates
        // 500, 2000 and 1500, the result is 1500; with no future candidate the result is null and
        // the alarm is cancelled.
        for (long candidate : candidates) {
            if (candidate > now && (next == null || candidate < next)) {
                next = candidate;
            }
        }
        return next;
    }
}
