// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package H2;

public interface b_2 {
    void h(Exception exception);
}
