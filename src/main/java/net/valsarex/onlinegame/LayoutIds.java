package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to various resources.
 */
public final class LayoutIds {
  /**
   * These values must match the resource IDs generated for this build; they are not looked up at
   * runtime.
   */
  public static final int notificationLayout = 2131427359;
  public static final int listItemLayout = 2131427360;
  public static final int dialogLayout = 2131427366;
  public static final int serviceScreen = 2131427394;
  // The game screen: menu, browser and about
  public static final int mainScreen = R.layout.main;
}
