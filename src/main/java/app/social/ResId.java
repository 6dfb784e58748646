/*
 * Holds view ids as static ints from the generated R class, so the social-network screen can find
 * its views without importing R. Each constant only names a view id; the layouts decide where
 * those views sit.
 */
package app.social;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * View ids used by the social-network screen.
 */
public final class ResId {
    public static final int layoutSnSelect = R.id.layout_sn_select;
    public static final int layoutSnMenu = R.id.layout_sn_menu;
    public static final int userPhoto = R.id.user_photo;
    public static final int userName = R.id.user_name;
    public static final int itemTitle = R.id.item_title;
    public static final int itemSubtitle = R.id.item_subtitle;
    public static final int itemImage = R.id.item_image;
    public static final int btnSelectVk = R.id.btn_select_vk;
    public static final int btnSelectOk = R.id.btn_select_ok;
    public static final int btnSelectFb = R.id.btn_select_fb;
    /**
     * Three numbered menu buttons, plus a logo and an extra button, all inside the same menu.
     */
    public static final int snMenuButton1 = R.id.sn_menu_button1;
    public static final int snMenuButton2 = R.id.sn_menu_button2;
    public static final int snMenuButton3 = R.id.sn_menu_button3;
    public static final int snMenuLogo = R.id.sn_menu_logo;
    public static final int snMenuButtonExtra = R.id.sn_menu_button_extra;
}
