// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package c2;

public interface f_2 {
    void onError(int code);
}
