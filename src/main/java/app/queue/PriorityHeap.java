/*
 * Keeps HeapEntry objects in an array-backed binary min-heap ordered by compareTo, with the
 * smallest entry at index 0. Each entry stores its own array position in heapIndex and points back
 * to its owner, so removeAt can take out any entry directly instead of searching for it. swap is
 * the single place that moves entries, and it keeps heapIndex in step with the array. The size
 * lives in a volatile field that is read and written through SIZE_UPDATER.
 */
package app.queue;

import scheduling.HeapEntry;
import scheduling.HeapOwner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class PriorityHeap implements HeapOwner {
    public static final AtomicIntegerFieldUpdater SIZE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(PriorityHeap.class, "_size$volatile");
    public HeapEntry[] items;
    private volatile int _size$volatile;

    /**
     * Appends at the end, then sifts up. The array starts at 4 slots and doubles when full; for
     * example, size 4 in a length-4 array grows to length 8 before the write.
     */
    public final void add(HeapEntry entry) {
        HeapOwner owner = this;
        entry.setOwner(owner);
        HeapEntry[] entries = this.items;
        if (entries == null) {
            entries = new HeapEntry[4];
            this.items = entries;
        } else if (SIZE_UPDATER.get(owner) >= entries.length) {
            entries = Arrays.copyOf(entries, SIZE_UPDATER.get(owner) * 2);
            this.items = entries;
        }
        AtomicIntegerFieldUpdater sizeUpdater = SIZE_UPDATER;
        // Size is raised first, so size - 1 is the free slot for the new entry.
        sizeUpdater.set(owner, sizeUpdater.get(owner) + 1);
        entries[sizeUpdater.get(owner) - 1] = entry;
        entry.heapIndex = sizeUpdater.get(owner) - 1;
        siftUp(SIZE_UPDATER.get(owner) - 1);
    }

    /**
     * Expects a non-empty heap and 0 <= index < size. The last entry is swapped into the hole and
     * then moved up or down. The removed entry ends up in the old last slot, which is cleared, and
     * it leaves with no owner and heapIndex -1.
     */
    public final HeapEntry removeAt(int index) {
        HeapEntry[] entries = this.items;
        SIZE_UPDATER.set(this, SIZE_UPDATER.get(this) - 1);
        reorder:
        if (index < SIZE_UPDATER.get(this)) {
            swap(index, SIZE_UPDATER.get(this));
            // The parent of i is (i - 1) / 2; for example, 5 and 6 both map to 2.
            int parent = (index - 1) / 2;
            if (index > 0) {
                HeapEntry current = entries[index];
                HeapEntry parentEntry = entries[parent];
                if (current.compareTo(parentEntry) < 0) {
                    swap(index, parent);
                    siftUp(parent);
                    // An entry that moved up needs no sift-down
                    break reorder;
                }
            }
            while (true) {
                int left = (index * 2) + 1;
                if (left >= SIZE_UPDATER.get(this)) {
                    break;
                }
                int smaller = left;
                int right = left + 1;
                if (right < SIZE_UPDATER.get(this)) {
                    HeapEntry rightEntry = entries[right];
                    HeapEntry leftEntry = entries[left];
                    if (rightEntry.compareTo(leftEntry) < 0) {
                        smaller = right;
                    }
                }
                HeapEntry current = entries[index];
                HeapEntry child = entries[smaller];
                // Sifting down stops once the entry is no larger than its smaller child, so equal
                // entries stay where they are.
                if (current.compareTo(child) <= 0) {
                    break;
                }
                swap(index, smaller);
                index = smaller;
            }
        }
        HeapEntry removed = entries[SIZE_UPDATER.get(this)];
        removed.setOwner(null);
        removed.heapIndex = -1;
        entries[SIZE_UPDATER.get(this)] = null;
        return removed;
    }

    public final void siftUp(int index) {
        while (index > 0) {
            HeapEntry[] entries = this.items;
            int parent = (index - 1) / 2;
            HeapEntry parentEntry = entries[parent];
            HeapEntry current = entries[index];
            if (parentEntry.compareTo(current) <= 0) {
                return;
            }
            swap(index, parent);
            index = parent;
        }
    }

    public final void swap(int first, int second) {
        HeapEntry[] entries = this.items;
        HeapEntry secondEntry = entries[second];
        HeapEntry firstEntry = entries[first];
        entries[first] = secondEntry;
        entries[second] = firstEntry;
        secondEntry.heapIndex = first;
        firstEntry.heapIndex = second;
    }
}
