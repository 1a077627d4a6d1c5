/*
 * Immutable value holding an anchor date, a list of steps and a set of excluded dates, compared
 * and hashed over all three fields.
 */
package app.reminder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Set;

public final class WorkReminderCycle {
    public final LocalDate anchor;
    public final ArrayList steps;
    public final Set<LocalDate> excludedDates;

    public WorkReminderCycle(LocalDate anchor, ArrayList steps, Set<LocalDate> excludedDates) {
        this.anchor = anchor;
        this.steps = steps;
        this.excludedDates = excludedDates;
    }

    @Override
    public final boolean equals(Object obj) {
        // None of the fields is null-checked, yet equals and hashCode call methods on all three,
        // so they must be non-null.
        if (this != obj) {
            if (obj instanceof WorkReminderCycle) {
                WorkReminderCycle workReminderCycle = (WorkReminderCycle) obj;
                if (this.anchor.equals(workReminderCycle.anchor) && this.steps.equals(workReminderCycle.steps) && this.excludedDates.equals(workReminderCycle.excludedDates)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combined as ((anchor * 31 + steps) * 31) + excludedDates.
        return this.excludedDates.hashCode() + ((this.steps.hashCode() + (this.anchor.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NiumaWorkReminderCycle(anchor=" + this.anchor + ", steps=" + this.steps + ", excludedDates=" + this.excludedDates + ")";
    }
}
