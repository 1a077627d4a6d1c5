/*
 * Validates the planning reminder ids carried by notification actions before they are used.
 */
package helpers;

/**
 * Checks on the planning reminder ids that notification actions carry.
 */
public final class ResultHelper {
    private ResultHelper() {
    }

    public static String checkEntryId(String entryId) {
        // A whitespace-only id is rejected; a null id throws NullPointerException here.
        if (entryId.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing reminder identity.");
        }
        return entryId;
    }
}
