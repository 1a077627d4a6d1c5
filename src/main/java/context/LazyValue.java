package context;

/**
 * The owner a SlotBuffer is built for.
 */
public interface LazyValue {
}
