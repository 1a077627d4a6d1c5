/*
 * Turns recurring daily break windows into concrete epoch-millisecond spans for a time range,
 * which WidgetRefresher uses to find break starts and ends. Each query resolves minutes of the day
 * against calendar dates in the stored zone, or the system default when it is null, so
 * daylight-saving shifts are applied per date. A disabled schedule, or an empty or reversed range,
 * yields no spans.
 */
package app.reminder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * Daily break windows as (start, end) minutes of the day, in zone (null: the system zone). A
 * disabled schedule has no breaks.
 */
public final class WorkBreakSchedule {
    public final ZoneId zone;
    public final List<Pair<Integer, Integer>> windows;
    public final boolean enabled;

    public WorkBreakSchedule(ZoneId zone, List<Pair<Integer, Integer>> windows, boolean enabled) {
        this.zone = zone;
        this.windows = windows;
        this.enabled = enabled;
    }

    /** The breaks that overlap [from, to), clipped to it, as (start, end) epoch milliseconds. */
    public final List<Pair<Long, Long>> breaksBetween(long from, long to) {
        List<Pair<Long, Long>> breaks = new ArrayList<>();
        // A range whose end is not after its start is treated as empty.
        if (!enabled || to <= from) {
            return breaks;
        }
        ZoneId zoneId = zone != null ? zone : ZoneId.systemDefault();
        LocalDate last = Instant.ofEpochMilli(to).atZone(zoneId).toLocalDate();
        // Starting one day before from's date means a window of the previous date that runs past
        // midnight into the range is also found.
        for (LocalDate day = Instant.ofEpochMilli(from).atZone(zoneId).toLocalDate().minusDays(1);
                !day.isAfter(last); day = day.plusDays(1)) {
            for (Pair<Integer, Integer> window : windows) {
                // Each window is clipped to [from, to); a window entirely outside the range gives
                // start >= end and is skipped.
                long start = Math.max(from, at(day, window.getFirst(), zoneId));
                long end = Math.min(to, at(day, window.getSecond(), zoneId));
                if (start < end) {
                    breaks.add(new Pair<>(start, end));
                }
            }
        }
        return breaks;
    }

    private static long at(LocalDate day, int minutes, ZoneId zone) {
        // Minutes past 1440 roll over into the next date; a local time inside a daylight-saving
        // gap is moved forward by ZonedDateTime.
        return day.atStartOfDay().plusMinutes(minutes).atZone(zone).toInstant().toEpochMilli();
    }
}
