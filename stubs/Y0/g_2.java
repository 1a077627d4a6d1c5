// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Y0;

public class g_2 {
    public final long start;
    public final String encoded;

    public g_2(long start, String encoded) {
        this.start = start;
        this.encoded = encoded;
    }
}
