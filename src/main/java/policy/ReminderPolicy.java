/*
 * Gives the final show-or-drop decision for a work reminder at the moment it fires, so that
 * configuration changes made after scheduling are respected.
 */
package policy;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import app.reminder.LunchWindow;
import app.reminder.WorkConfig;
import app.reminder.WorkReminderOccurrence;

/**
 * Decides whether a due work reminder is still shown.
 */
public final class ReminderPolicy {
    private ReminderPolicy() {
    }

    /**
     * False when reminders are off, the date is now excluded, the reminder is of another day than
     * today in zone (a late alarm), or now falls in a lunch window.
     */
    public static boolean shouldPresent(WorkConfig config, WorkReminderOccurrence occurrence, long nowMillis, ZoneId zone) {
        if (!config.enabled || config.cycle.excludedDates.contains(occurrence.date)) {
            return false;
        }
        ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone);
        // A reminder whose date is not today in zone is dropped, for example an alarm delivered
        // after midnight for yesterday's shift.
        if (!occurrence.date.equals(now.toLocalDate())) {
            return false;
        }
        // Wall-clock minute of the day in zone; for example 12:30 gives 750.
        int minute = now.getHour() * 60 + now.getMinute();
        for (LunchWindow window : config.lunchWindows) {
            // Windows are half-open: for a 720–780 window, minute 779 (12:59) is suppressed and
            // minute 780 (13:00) is shown.
            if (minute >= window.startMinutes && minute < window.endMinutes) {
                return false;
            }
        }
        return true;
    }
}
