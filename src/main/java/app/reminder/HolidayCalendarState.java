/*
 * Holds a date together with its label lists and holiday map. It also provides static slots for a
 * cached instance, a loaded flag, a lock object and a character pattern that other code shares.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.text.Regex;

public final class HolidayCalendarState {
    public static HolidayCalendarState cachedInstance;
    public static boolean loaded;
    public static final ReminderScheduler LOCK;
    // whitespace and control characters
    public static final Regex WHITESPACE_PATTERN;
    public final LocalDate date;
    public final ArrayList<List<String>> labels;
    public final Map<String, String> holidayMap;

    static {
        LOCK = new ReminderScheduler();
        // Matches a single character: any regex whitespace, the ASCII control codes 0 through 31,
        // or 127.
        WHITESPACE_PATTERN = new Regex("[\\s\\x00-\\x1f\\x7f]");
    }

    public HolidayCalendarState(LocalDate date, ArrayList<List<String>> labels, Map<String, String> holidayMap) {
        this.date = date;
        this.labels = labels;
        this.holidayMap = holidayMap;
    }
}
