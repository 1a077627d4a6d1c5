/*
 * Checks PriorityHeap as a min-heap of HeapEntry items ordered by compareTo, through add, removeAt
 * and the public items array. Removal from the root or from an inner slot must keep the heap order
 * and keep each entry's heapIndex equal to its array slot. It must also detach the removed entry
 * by clearing owner and setting heapIndex to -1.
 */
package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import scheduling.HeapEntry;

public class PriorityHeapTest {
    static final class Item extends HeapEntry {
        final int value;

        Item(int value) {
            this.value = value;
        }

        @Override
        public int compareTo(HeapEntry other) {
            // Compares by value in ascending order, so the smallest value should sit at items[0].
            return Integer.compare(value, ((Item) other).value);
        }
    }

    /**
     * Repeatedly removing slot 0 yields values in ascending order only while the heap keeps its
     * invariant.
     */
    private static List<Integer> drain(PriorityHeap heap, int count) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(((Item) heap.removeAt(0)).value);
        }
        return values;
    }

    @Test
    public void removesEntriesInOrderAndDetachesThem() {
        PriorityHeap heap = new PriorityHeap();
        int[] values = {7, 3, 9, 1, 8, 2, 6, 5, 4};
        for (int value : values) {
            heap.add(new Item(value));
        }
        HeapEntry first = heap.items[0];
        assertEquals(heap, first.owner);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9), drain(heap, values.length));
        assertNull(first.owner);
        assertEquals(-1, first.heapIndex);
    }

    @Test
    public void removingFromTheMiddleKeepsTheOrderAndTheIndexes() {
        PriorityHeap heap = new PriorityHeap();
        for (int value : new int[] {10, 20, 30, 40, 50, 60, 70, 15}) {
            heap.add(new Item(value));
        }
        // Slot 5 is neither the root nor the last slot, so removing it leaves a gap that must be
        // refilled without breaking order.
        Item middle = (Item) heap.items[5];
        assertEquals(middle, heap.removeAt(middle.heapIndex));
        for (int i = 0; i < 7; i++) {
            assertEquals(i, heap.items[i].heapIndex);
        }
        List<Integer> expected = new ArrayList<>(List.of(10, 15, 20, 30, 40, 50, 60, 70));
        // The value that landed in slot 5 is taken out of the expected list, so the test does not
        // depend on the heap's exact layout.
        expected.remove(Integer.valueOf(middle.value));
        assertEquals(expected, drain(heap, 7));
    }
}
