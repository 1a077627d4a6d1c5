// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Y;

public class c_2 {
}
