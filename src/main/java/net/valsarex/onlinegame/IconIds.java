/*
 * Holds drawable ids as static ints from the generated R class for notification icons, so code in
 * this package can choose among them by name.
 */
package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to notification icons.
 */
public final class IconIds {
  public static final int baseIcon = R.drawable.push_icon;
  /**
   * The eight numbered icons come next; StringIds.customIconCount is a string resource that sits
   * alongside them.
   */
  public static final int customIcon1 = R.drawable.push_icon_1;
  public static final int customIcon2 = R.drawable.push_icon_2;
  public static final int customIcon3 = R.drawable.push_icon_3;
  public static final int customIcon4 = R.drawable.push_icon_4;
  public static final int customIcon5 = R.drawable.push_icon_5;
  public static final int customIcon6 = R.drawable.push_icon_6;
  public static final int customIcon7 = R.drawable.push_icon_7;
  public static final int customIcon8 = R.drawable.push_icon_8;
  /**
   * Same ic_launcher drawable as AppIcons.appIcon.
   */
  public static final int largeIcon = R.drawable.ic_launcher;
  public static final int notificationBackground = R.drawable.push_background;
}
