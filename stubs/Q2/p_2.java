// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Q2;

public interface p_2<T> {
    T g();
}
