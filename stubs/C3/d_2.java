// Stand-in for an outside library type behind PlatformCallDispatcher's other kinds; not served under this name. Called members only.
package C3;

import android.view.View;

public interface d_2 {
    boolean b(View view);
}
