// Stand-in for the OK SDK's device helper: there is no advertising-id service here, so the id is
// empty.
package ru.ok.android.sdk.util;

import android.content.Context;

public final class Utils {
    private Utils() { }

    public static String getAdvertisingId(Context context) {
        return "";
    }
}
