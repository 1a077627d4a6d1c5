/*
 * Fixes the two grid sizes a schedule widget can use, each pairing a week count with its footer
 * hint text.
 */
package app.reminder;

/**
 * The calendar grid of a schedule widget: how many weeks it shows and the footer hint it shows
 * while shifts are enabled.
 */
public enum WeekLayout {
    FIVE_WEEKS(5, "近五周排班"),
    TWO_WEEKS(2, "近两周排班");

    public final int weekCount;
    public final String hint;

    WeekLayout(int weekCount, String hint) {
        this.weekCount = weekCount;
        this.hint = hint;
    }
}
