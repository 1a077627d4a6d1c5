/*
 * Value object that pairs a planning reminder entry with the time it is actually scheduled to
 * fire. That time is kept separate from the entry's own triggerAtMillis, and equality, hashing and
 * the text form all cover both fields.
 */
package app.reminder;

import kotlin.jvm.internal.Intrinsics;

public final class ExecutablePlanningReminder {
    public final PlanningReminderEntry entry;
    public final long effectiveTriggerAtMillis;

    public ExecutablePlanningReminder(PlanningReminderEntry entry, long effectiveTriggerAtMillis) {
        this.entry = entry;
        this.effectiveTriggerAtMillis = effectiveTriggerAtMillis;
    }

    public final boolean equals(Object other) {
        if (this == (other)) {
            return true;
        }
        if (!(other instanceof ExecutablePlanningReminder)) {
            return false;
        }
        ExecutablePlanningReminder reminder = (ExecutablePlanningReminder)other;
        if (!Intrinsics.areEqual(this.entry, reminder.entry)) {
            return false;
        }
        return this.effectiveTriggerAtMillis == reminder.effectiveTriggerAtMillis;
    }

    public final int hashCode() {
        // Computes the entry hash times 31, plus Long.hashCode of the time, which XORs its high
        // and low 32 bits. For example, an entry hash of 2 and a time of 5 give 62 + 5 = 67.
        int n = this.entry.hashCode() * 31;
        return Long.hashCode(this.effectiveTriggerAtMillis) + n;
    }

    public final String toString() {
        return "NiumaExecutablePlanningReminder(entry=" + this.entry + ", effectiveTriggerAtMillis=" + this.effectiveTriggerAtMillis + ")";
    }
}
