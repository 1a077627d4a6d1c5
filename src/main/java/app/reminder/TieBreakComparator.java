/*
 * Wraps a ResourceComparator and breaks its ties by reminder id, so items with the same time
 * always come out in the same order. sortKey 0 handles PlanningReminderEntry values, and any other
 * key handles ExecutablePlanningReminder values through their entry ids.
 */
package app.reminder;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TieBreakComparator implements Comparator {
    public final int sortKey;
    public final Comparator delegate;

    public TieBreakComparator(Comparator delegate, int sortKey) {
        this.sortKey = sortKey;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.sortKey) {
            case 0: {
                // The delegate must be a ResourceComparator, otherwise this cast throws.
                ResourceComparator resourceComparator2 = (ResourceComparator)this.delegate;
                int n = resourceComparator2.compare(left, right);
                // For example, two entries at the same time with ids "a" and "b" sort with "a"
                // before "b".
                return n == 0 ? ComparisonsKt.compareValues(((PlanningReminderEntry)left).id, ((PlanningReminderEntry)right).id) : n;
            }
        }
        ResourceComparator resourceComparator = (ResourceComparator)this.delegate;
        int n = resourceComparator.compare(left, right);
        return n == 0 ? ComparisonsKt.compareValues(((ExecutablePlanningReminder)left).entry.id, ((ExecutablePlanningReminder)right).entry.id) : n;
    }
}
