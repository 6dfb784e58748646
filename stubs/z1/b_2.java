// Stand-in for the OK SDK's device helper: there is no advertising-id service here, so the id is
// empty.
package z1;

import android.content.Context;

public final class b_2 {
    private b_2() { }

    public static String a(Context context) {
        return "";
    }
}
