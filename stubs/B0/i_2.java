// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package B0;

public interface i_2 {
    long f(long timeUs);
}
