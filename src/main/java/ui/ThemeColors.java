/*
 * Returns a colour resource value, using Context.getColor on API 23 and later and the older
 * Resources.getColor below it.
 */
package ui;

import android.content.Context;
import android.os.Build;

/**
 * Reads colour resources on every API level.
 */
public final class ThemeColors {
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorResId);
        }
        return context.getResources().getColor(colorResId);
    }
}
