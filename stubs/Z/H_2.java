// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Z;

public final class H_2 {
    /** value clamped to [min, max]. */
    public static long k(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
