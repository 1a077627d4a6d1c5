// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package W;

import java.util.List;

public interface J_2 {
    void e(B_2 value);

    void i(d_2 value);

    void g(Y.c_2 value);

    void n(D_2 value);

    void o(List<?> values);
}
