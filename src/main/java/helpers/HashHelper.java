/*
 * Static building blocks for the value classes' hashCode and toString: each mix step adds one
 * field's hash and multiplies, so calls chain field by field.
 */
package helpers;

/**
 * Steps of the field-by-field hashes and the toString of the value classes.
 */
public final class HashHelper {
    private HashHelper() {
    }

    /** (hash + the text's hash, 0 for null) * multiplier. */
    public static int mixString(int hash, int multiplier, String text) {
        return (hash + (text == null ? 0 : text.hashCode())) * multiplier;
    }

    /** (hash + the value's hash) * multiplier. */
    public static int mixLong(long value, int hash, int multiplier) {
        return (hash + Long.hashCode(value)) * multiplier;
    }

    public static String concat(String first, int second, String third, int fourth, String fifth) {
        // For example, concat("a(", 1, ", b=", 2, ")") gives "a(1, b=2)".
        return first + second + third + fourth + fifth;
    }
}
