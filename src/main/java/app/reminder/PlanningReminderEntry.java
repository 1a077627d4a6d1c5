/*
 * Value object describing one planning reminder: its id, message text, trigger time in
 * milliseconds, delivery mode and source. ResourceComparator and TieBreakComparator order these
 * entries by trigger time and then by id.
 */
package app.reminder;

import helpers.HashHelper;
import kotlin.jvm.internal.Intrinsics;

public final class PlanningReminderEntry {
    public final String id;
    public final String message;
    public final long triggerAtMillis;
    public final EntryKind deliveryMode;
    public final String source;

    public PlanningReminderEntry(String id, String message, long triggerAtMillis, EntryKind deliveryMode, String source) {
        // Every reference field must be non-null, and a null throws at construction, so equals and
        // hashCode can safely dereference them.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(deliveryMode, "deliveryMode");
        Intrinsics.checkNotNullParameter(source, "source");
        this.id = id;
        this.message = message;
        this.triggerAtMillis = triggerAtMillis;
        this.deliveryMode = deliveryMode;
        this.source = source;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlanningReminderEntry)) {
            return false;
        }
        PlanningReminderEntry other = (PlanningReminderEntry)obj;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        if (this.triggerAtMillis != other.triggerAtMillis) {
            return false;
        }
        if (this.deliveryMode != other.deliveryMode) {
            return false;
        }
        return Intrinsics.areEqual(this.source, other.source);
    }

    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. id and message go through
        // mixString and the long time through mixLong, and then delivery mode and source are
        // added.
        int n = HashHelper.mixString(this.id.hashCode() * 31, 31, this.message);
        int n2 = HashHelper.mixLong(this.triggerAtMillis, n, 31);
        int n3 = (this.deliveryMode.hashCode() + n2) * 31;
        return this.source.hashCode() + n3;
    }

    public final String toString() {
        return "NiumaPlanningReminderEntry(id=" + this.id + ", message=" + this.message + ", triggerAtMillis=" + this.triggerAtMillis + ", deliveryMode=" + this.deliveryMode + ", source=" + this.source + ")";
    }
}
