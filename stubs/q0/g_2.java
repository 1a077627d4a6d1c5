// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package q0;

public class g_2 {
    public long k;
}
