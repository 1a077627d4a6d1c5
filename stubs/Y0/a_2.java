// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Y0;

public class a_2 {
    public J2.I_2 a;
    public long b;
    public long c;
    public long d;
}
