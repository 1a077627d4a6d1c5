// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package e2;

public final class f_2 {
    /** Encodes items with their duration as "duration:item". */
    public static String n(long durationUs, J2.I_2 items) {
        return durationUs + ":" + items;
    }
}
