// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package E2;

public class d_2 {
    public d_2 a;
    public f_2 l;
}
