// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package E2;

public class f_2 {
    public boolean k;
    public boolean l;
}
