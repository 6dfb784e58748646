package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to view ids.
 */
public final class ViewIds {
  public static final int icon = R.id.icon;
  public static final int container = R.id.container;
  public static final int title = R.id.title;
  public static final int message = R.id.message;
  public static final int pinCodeLayout = R.id.pin_code_layout;
  public static final int serviceLayout = R.id.service_layout;
  public static final int infoText = R.id.info_text;
}
