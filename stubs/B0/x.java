// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package B0;

/** e samples per second, j samples in all. */
public class x {
    public long e;
    public long j;
}
