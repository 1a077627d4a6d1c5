// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package H2;

public interface c_2<T> {
    void d(k_2<T> task);
}
