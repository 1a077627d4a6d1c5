/*
 * Parses, validates and holds the synced work reminder configuration, then expands its repeating
 * shift cycle into concrete reminder occurrences. parse must succeed first; it guarantees at least
 * one step and in-range start minutes, which stepFor and occurrencesAfter rely on. stepFor maps
 * any date to a cycle step by its day distance from the anchor, and occurrencesAfter walks the
 * following days in a zone, skipping rest steps and excluded dates.
 */
package app.reminder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work reminder configuration the Dart side syncs: the shift cycle and the lunch windows in
 * which no reminder is presented. Its JSON form is written down in README.
 */
public final class WorkConfig {
    public final boolean enabled;
    public final WorkReminderCycle cycle;
    public final List<LunchWindow> lunchWindows;

    public WorkConfig(boolean enabled, WorkReminderCycle cycle, List<LunchWindow> lunchWindows) {
        this.enabled = enabled;
        this.cycle = cycle;
        this.lunchWindows = lunchWindows;
    }

    /** Throws IllegalArgumentException for anything but the README's form. */
    public static WorkConfig parse(JSONObject json) {
        try {
            // A missing or wrongly typed key throws a JSONException, which the catch below wraps.
            JSONArray stepRows = json.getJSONArray("steps");
            // This check also protects stepFor, whose floorMod by the step count would divide by
            // zero for an empty cycle.
            if (stepRows.length() == 0) {
                throw new IllegalArgumentException("A work cycle needs at least one step.");
            }
            ArrayList<WorkReminderShift> steps = new ArrayList<>();
            for (int i = 0; i < stepRows.length(); i++) {
                JSONObject step = stepRows.getJSONObject(i);
                // A null startMinutes marks a rest step that produces no reminder.
                Integer start = step.isNull("startMinutes") ? null : step.getInt("startMinutes");
                // Start minutes must fall within one day, 0 through 1439.
                if (start != null && (start < 0 || start >= 1440)) {
                    throw new IllegalArgumentException("Shift start out of the day.");
                }
                steps.add(new WorkReminderShift(start, step.getString("name")));
            }
            // The LinkedHashSet drops duplicate dates while keeping their input order.
            Set<LocalDate> excluded = new LinkedHashSet<>();
            JSONArray excludedRows = json.optJSONArray("excludedDates");
            // A missing excludedDates array means no dates are excluded.
            for (int i = 0; excludedRows != null && i < excludedRows.length(); i++) {
                // Dates must be ISO yyyy-MM-dd; a DateTimeParseException is a RuntimeException and
                // is wrapped below.
                excluded.add(LocalDate.parse(excludedRows.getString(i)));
            }
            WorkReminderCycle cycle = new WorkReminderCycle(LocalDate.parse(json.getString("anchor")), steps, excluded);
            return new WorkConfig(json.getBoolean("enabled"), cycle,
                    ReminderScheduler.parseLunchWindows(json.optJSONArray("lunchWindows")));
        } catch (JSONException | RuntimeException e) {
            // This method's own messages pass through unchanged; every other failure is reported
            // as a malformed configuration with the cause attached.
            throw e instanceof IllegalArgumentException ? (IllegalArgumentException) e
                    : new IllegalArgumentException("Malformed work configuration.", e);
        }
    }

    /** The cycle's step for date, counted from the anchor (also backwards). */
    public final WorkReminderShift stepFor(LocalDate date) {
        long offset = ChronoUnit.DAYS.between(cycle.anchor, date);
        // floorMod keeps the index non-negative for dates before the anchor: with 3 steps, a date
        // 4 days earlier gives floorMod(-4, 3) = 2.
        return (WorkReminderShift) cycle.steps.get((int) Math.floorMod(offset, (long) cycle.steps.size()));
    }

    /**
     * The shift starts after nowMillis on the next days: none on a rest step (no start) or an
     * excluded date.
     */
    public final List<WorkReminderOccurrence> occurrencesAfter(long nowMillis, ZoneId zone, int days) {
        List<WorkReminderOccurrence> occurrences = new ArrayList<>();
        // The first day counted is the current date in the given zone; days = 0 returns an empty
        // list.
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        for (int i = 0; i < days; i++) {
            LocalDate date = today.plusDays(i);
            WorkReminderShift step = stepFor(date);
            if (step.startMinutes == null || cycle.excludedDates.contains(date)) {
                continue;
            }
            long triggerAt = date.atStartOfDay().plusMinutes(step.startMinutes).atZone(zone).toInstant().toEpochMilli();
            // A start that has already passed today is skipped, so only future triggers are
            // returned.
            if (triggerAt > nowMillis) {
                // For example, 510 minutes formats as "08:30".
                String time = String.format("%02d:%02d", step.startMinutes / 60, step.startMinutes % 60);
                // The id is "work-" plus the ISO date, so each date yields at most one work
                // reminder id.
                occurrences.add(new WorkReminderOccurrence("work-" + date, date, triggerAt, "上班提醒",
                        step.name + " " + time + " 上班"));
            }
        }
        return occurrences;
    }
}
