// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Z;

public interface l_2<T> {
    void a(T listener);
}
