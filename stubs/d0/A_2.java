// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package d0;

public class A_2 {
    public A_2 a;
    public W.B_2 R;
}
