// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package H2;

/** A finished task: a() is its result, b() whether it succeeded. */
public interface k_2<T> {
    T a();

    boolean b();
}
