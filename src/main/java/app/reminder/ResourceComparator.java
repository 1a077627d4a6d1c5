package app.reminder;

import java.util.Comparator;

import core.Pair;
import internals.Intrinsics;
import text.NumberParser;
import text.StringHelper;

/**
 * sortKey picks both the element type and the field; a mismatched element fails with
 * ClassCastException. Keys 0 and 1 use HolidayYearResource.year, 2 PlanningReminderEntry, 3
 * ExecutablePlanningReminder, and 4 the Long first of a Pair. Key 5 uses strings, and 6 or any
 * other key uses WorkReminderOccurrence.
 */
public final class ResourceComparator implements Comparator {
    public final int sortKey;

    public ResourceComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.sortKey) {
            case 0: {
                return android.support.v4.media.session.a_2.w(((HolidayYearResource)left).year, ((HolidayYearResource)right).year);
            }
            case 1: {
                return android.support.v4.media.session.a_2.w(((HolidayYearResource)left).year, ((HolidayYearResource)right).year);
            }
            case 2: {
                return android.support.v4.media.session.a_2.w(((PlanningReminderEntry)left).triggerAtMillis, ((PlanningReminderEntry)right).triggerAtMillis);
            }
            case 3: {
                return android.support.v4.media.session.a_2.w(((ExecutablePlanningReminder)left).effectiveTriggerAtMillis, ((ExecutablePlanningReminder)right).effectiveTriggerAtMillis);
            }
            case 4: {
                return android.support.v4.media.session.a_2.w((Long)((Pair)left).first, (Long)((Pair)right).first);
            }
            case 5: {
                // descending by the number after ':'
                String rightKey = (String) right;
                Intrinsics.checkNotNull(rightKey);
                Long l = NumberParser.parseLongOrNull(StringHelper.substringAfter(rightKey, ':', rightKey));
                Long l2 = l != null ? l.longValue() : 0L;
                String leftKey = (String) left;
                Intrinsics.checkNotNull(leftKey);
                Long l3 = NumberParser.parseLongOrNull(StringHelper.substringAfter(leftKey, ':', leftKey));
                return android.support.v4.media.session.a_2.w(l2, l3 != null ? l3.longValue() : 0L);
            }
            case 6: {
                return android.support.v4.media.session.a_2.w(((WorkReminderOccurrence)left).triggerAtMillis, ((WorkReminderOccurrence)right).triggerAtMillis);
            }
        }
        return android.support.v4.media.session.a_2.w(((WorkReminderOccurrence)left).triggerAtMillis, ((WorkReminderOccurrence)right).triggerAtMillis);
    }
}
