package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to string resources.
 */
public final class StringIds {
  public static final int appName = R.string.app_name;
  public static final int customViewFlag = R.string.custom_push_view;
  public static final int htmlFlag = R.string.custom_push_html;
  public static final int pushFormat = R.string.custom_push_format;
  public static final int customIconCount = R.string.custom_push_icons;
  public static final int messages = R.string.notify_messages;
  public static final int notifyFlag = R.string.notify_action_check;
  public static final int appId = R.string.notify_app_id;
  public static final int hideFontSize = R.string.hide_font_size;
  public static final int hideSounds = R.string.hide_sounds;
  public static final int hideAboutOnExit = R.string.hide_about_on_exit;
  public static final int hideLangVersions = R.string.hide_lang_versions;
  public static final int cancelButton = R.string.cancel;
}
