// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package Y0;

import java.util.ArrayList;
import java.util.List;

/** Collects samples in c; f forwards one. j is the forwarding limit (Long.MIN_VALUE + 1: none). */
public abstract class h_2 {
    public final List<g_2> c = new ArrayList<>();
    public long j;

    public abstract void f(g_2 sample);
}
