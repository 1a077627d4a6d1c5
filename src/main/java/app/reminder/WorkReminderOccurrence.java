/*
 * Immutable reminder instance made of an id, the date it belongs to, a trigger time in
 * milliseconds, an optional title and a message. The constructor throws on a null id, date or
 * message; only title may be null. Equality covers all five fields, and the hash does too.
 */
package app.reminder;

import helpers.HashHelper;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

public final class WorkReminderOccurrence {
    public final String id;
    public final LocalDate date;
    public final long triggerAtMillis;
    public final String title;
    public final String message;

    public WorkReminderOccurrence(String id, LocalDate date, long triggerAtMillis, String title, String message) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(message, "message");
        this.id = id;
        this.date = date;
        this.triggerAtMillis = triggerAtMillis;
        this.title = title;
        this.message = message;
    }

    /**
     * Identifies an occurrence by id and trigger time only. For example, id "standup" at 5000
     * gives "standup:5000", so occurrences that differ only in date, title or message share a key.
     */
    public final String key() {
        return this.id + ":" + this.triggerAtMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorkReminderOccurrence)) {
            return false;
        }
        WorkReminderOccurrence workReminderOccurrence = (WorkReminderOccurrence) obj;
        if (!Intrinsics.areEqual(this.id, workReminderOccurrence.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, workReminderOccurrence.date)) {
            return false;
        }
        if (this.triggerAtMillis != workReminderOccurrence.triggerAtMillis) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, workReminderOccurrence.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, workReminderOccurrence.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds id, date, trigger time and title in order with multiplier 31 through HashHelper,
        // then adds the message hash last.
        return this.message.hashCode() + HashHelper.mixString(HashHelper.mixLong(this.triggerAtMillis, (this.date.hashCode() + (this.id.hashCode() * 31)) * 31, 31), 31, this.title);
    }

    @Override
    public final String toString() {
        return "NiumaWorkReminderOccurrence(id=" + this.id + ", date=" + this.date + ", triggerAtMillis=" + this.triggerAtMillis + ", title=" + this.title + ", message=" + this.message + ")";
    }
}
