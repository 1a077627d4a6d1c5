/*
 * Holds two fixed-size parallel arrays, one of values and one of heap slots, both sized once in
 * the constructor, along with a public count and an owner.
 */
package app.queue;

import context.LazyValue;

public final class SlotBuffer {
    public int count;
    public final LazyValue owner;
    public final Object[] values;
    public final HeapSlot[] slots;

    public SlotBuffer(int size, LazyValue owner) {
        this.owner = owner;
        this.values = new Object[size];
        this.slots = new HeapSlot[size];
    }
}
