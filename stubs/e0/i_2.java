// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package e0;

public class i_2 {
    public W.G_2 o;
    public int y;
    public int z;
    public long w;
}
