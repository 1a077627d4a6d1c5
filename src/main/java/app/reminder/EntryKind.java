/*
 * Maps each delivery mode to its manifest string and back. fromValue is the strict reverse lookup.
 */
package app.reminder;

/**
 * How a planning reminder is delivered; value is its form in the todo manifest.
 */
public enum EntryKind {
    NOTIFICATION("notification"),
    ALARM("alarm");

    public final String value;

    EntryKind(String value) {
        this.value = value;
    }

    /**
     * Scans both constants with equals, so null, an unknown word or a different letter case throws
     * IllegalArgumentException, and parseEntries then rejects the whole batch.
     */
    public static EntryKind fromValue(String value) {
        for (EntryKind kind : values()) {
            if (kind.value.equals(value)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Unknown delivery mode: " + value);
    }
}
