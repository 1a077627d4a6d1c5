/*
 * A single Comparator class whose sortKey chooses the record type and field to compare; every key
 * sorts ascending except key 5. Keys 0 and 1 order holiday resources by year, key 2 orders
 * reminder entries and key 3 executable reminders by time, and key 4 orders pairs by a Long first
 * element. Key 5 orders strings in descending numeric order, and key 6 or any other key orders
 * work reminder occurrences by time.
 */
package app.reminder;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ResourceComparator implements Comparator {
    public final int sortKey;

    public ResourceComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public final int compare(Object left, Object right) {
        // Each branch casts both arguments, so passing the wrong type for the chosen key throws
        // ClassCastException.
        switch (this.sortKey) {
            case 0: {
                return ComparisonsKt.compareValues(((HolidayYearResource)left).year, ((HolidayYearResource)right).year);
            }
            case 1: {
                return ComparisonsKt.compareValues(((HolidayYearResource)left).year, ((HolidayYearResource)right).year);
            }
            case 2: {
                return ComparisonsKt.compareValues(((PlanningReminderEntry)left).triggerAtMillis, ((PlanningReminderEntry)right).triggerAtMillis);
            }
            case 3: {
                return ComparisonsKt.compareValues(((ExecutablePlanningReminder)left).effectiveTriggerAtMillis, ((ExecutablePlanningReminder)right).effectiveTriggerAtMillis);
            }
            case 4: {
                return ComparisonsKt.compareValues((Long)((Pair)left).getFirst(), (Long)((Pair)right).getFirst());
            }
            case 5: {
                // descending by the number after ':'
                String rightKey = (String) right;
                Intrinsics.checkNotNull(rightKey);
                // Parses the text after the first colon, or the whole string when there is no
                // colon, and counts a non-number as 0. For "a:5" and "b:12" the call is
                // compareValues(12, 5), which is positive, so "b:12" comes first.
                Long l = StringsKt.toLongOrNull(StringsKt.substringAfter(rightKey, ':', rightKey));
                Long l2 = l != null ? l.longValue() : 0L;
                String leftKey = (String) left;
                Intrinsics.checkNotNull(leftKey);
                Long l3 = StringsKt.toLongOrNull(StringsKt.substringAfter(leftKey, ':', leftKey));
                return ComparisonsKt.compareValues(l2, l3 != null ? l3.longValue() : 0L);
            }
            case 6: {
                return ComparisonsKt.compareValues(((WorkReminderOccurrence)left).triggerAtMillis, ((WorkReminderOccurrence)right).triggerAtMillis);
            }
        }
        return ComparisonsKt.compareValues(((WorkReminderOccurrence)left).triggerAtMillis, ((WorkReminderOccurrence)right).triggerAtMillis);
    }
}
