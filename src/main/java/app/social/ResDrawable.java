/*
 * Holds drawable resource ids as static ints from the generated R class for the social-network
 * screen. Each network has its own entry in all three groups: photo, button and logo.
 */
package app.social;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Drawable resource ids used by the social-network screen.
 */
public final class ResDrawable {
    public static final int userPhotoVk = R.drawable.user_photo_vk;
    public static final int userPhotoOk = R.drawable.user_photo_ok;
    /**
     * The none button drawable stands beside the three per-network buttons.
     */
    public static final int snButtonNone = R.drawable.sn_button_none;
    public static final int snButtonVk = R.drawable.sn_button_vk;
    public static final int snButtonOk = R.drawable.sn_button_ok;
    public static final int snButtonFb = R.drawable.sn_button_fb;
    public static final int logoVk = R.drawable.logo_vk;
    public static final int logoOk = R.drawable.logo_ok;
    public static final int logoFb = R.drawable.logo_fb;
}
