/*
 * Base for items kept in a heap; heapIndex tracks the item's slot and owner points to its heap.
 */
package scheduling;

/**
 * An entry of a PriorityHeap: heapIndex is its slot, -1 when it is stored in none.
 */
public abstract class HeapEntry implements Comparable<HeapEntry> {
    public int heapIndex = -1;
    public HeapOwner owner;

    public void setOwner(HeapOwner owner) {
        this.owner = owner;
    }
}
