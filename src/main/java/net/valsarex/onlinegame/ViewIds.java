/*
 * Re-exports the app's view resource ids as constants in this package, so code here can name
 * layout views without importing the R class from the other package. Each value comes straight
 * from R.id, so a view id that is renamed or removed in the layouts stops this class from
 * compiling.
 */
package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to view ids.
 */
public final class ViewIds {
  /**
   * A constant is needed here only where code refers to the view through ViewIds rather than
   * through R.id itself.
   */
  public static final int icon = R.id.icon;
  public static final int container = R.id.container;
  public static final int title = R.id.title;
  public static final int message = R.id.message;
  public static final int pinCodeLayout = R.id.pin_code_layout;
  public static final int serviceLayout = R.id.service_layout;
  public static final int infoText = R.id.info_text;
  public static final int mainLayout = R.id.main_layout;
  public static final int browserLayout = R.id.browser_layout;
  public static final int aboutLayout = R.id.about_layout;
  public static final int bottomButtonsLayout = R.id.bottom_buttons_layout;
  public static final int browser = R.id.browser;
  public static final int browserWaiting = R.id.browser_waiting;
  public static final int browserMainButton = R.id.browser_main_button;
  public static final int browserProfileButton = R.id.browser_profile_button;
  public static final int socialAuthButton = R.id.social_auth_button;
  public static final int appTitle = R.id.app_title;
  public static final int aboutText = R.id.about_text;
}
