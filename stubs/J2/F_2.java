// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package J2;

public interface F_2 {
    void b(Y0.a_2 entry);
}
