// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package d0;

public class c_2 {
    public int g;
    public int e;
}
