package app.queue;

/**
 * A slot of a SlotBuffer.
 */
public final class HeapSlot {
}
