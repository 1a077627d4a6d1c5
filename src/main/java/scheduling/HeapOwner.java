package scheduling;

/**
 * The heap an entry is stored in.
 */
public interface HeapOwner {
}
