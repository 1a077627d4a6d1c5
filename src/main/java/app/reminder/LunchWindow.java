/*
 * Immutable pair of start and end minute values with value equality over both fields; neither
 * range nor start-before-end is checked here.
 */
package app.reminder;

import helpers.HashHelper;

public final class LunchWindow {
    public final int startMinutes;
    public final int endMinutes;

    public LunchWindow(int startMinutes, int endMinutes) {
        this.startMinutes = startMinutes;
        this.endMinutes = endMinutes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LunchWindow)) {
            return false;
        }
        LunchWindow lunchWindow = (LunchWindow) obj;
        if (this.startMinutes != lunchWindow.startMinutes) {
            return false;
        }
        return this.endMinutes == lunchWindow.endMinutes;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so (720, 840) hashes to 720 * 31 + 840 =
        // 23160.
        return Integer.hashCode(this.endMinutes) + (Integer.hashCode(this.startMinutes) * 31);
    }

    @Override
    public final String toString() {
        return HashHelper.concat("LunchWindow(startMinutes=", this.startMinutes, ", endMinutes=", this.endMinutes, ")");
    }
}
