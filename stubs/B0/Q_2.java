// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package B0;

public class Q_2 {
    public Object l;
}
