/*
 * Value pairing a shift name with an optional start minute, compared over both fields.
 */
package app.reminder;

import kotlin.jvm.internal.Intrinsics;

public final class WorkReminderShift {
    public final String name;
    public final Integer startMinutes;

    /**
     * Arguments come in the reverse of field order: startMinutes first, then name.
     */
    public WorkReminderShift(Integer startMinutes, String name) {
        this.name = name;
        this.startMinutes = startMinutes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorkReminderShift)) {
            return false;
        }
        WorkReminderShift workReminderShift = (WorkReminderShift) obj;
        if (!Intrinsics.areEqual(this.name, workReminderShift.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startMinutes, workReminderShift.startMinutes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // name must be non-null because its hashCode is called directly, while a null startMinutes
        // contributes 0.
        int hashCode = this.name.hashCode() * 31;
        Integer num = this.startMinutes;
        return hashCode + (num == null ? 0 : num.hashCode());
    }

    @Override
    public final String toString() {
        return "NiumaWorkReminderShift(name=" + this.name + ", startMinutes=" + this.startMinutes + ")";
    }
}
