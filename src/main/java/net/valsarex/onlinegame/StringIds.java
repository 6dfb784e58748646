/*
 * Holds string resource ids as static ints from the generated R class, read by the game activity
 * and its helpers through getString. Each field is only an id, so a missing or empty resource
 * turns up at lookup time.
 */
package net.valsarex.onlinegame;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Helper class for tracking static int references to string resources.
 */
public final class StringIds {
  /**
   * Same app_name resource as AppStrings.appName; the activity's getAppTitle reads it for the
   * window title and the title view.
   */
  public static final int appName = R.string.app_name;
  /**
   * Each flag and count from here to hideLangVersions is a string resource, so a reader has to
   * parse it before use.
   */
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
  /**
   * The activity's prepareLinks reads this group once; mainUrl may contain "{domain}", which is
   * replaced by the internalDomain text.
   */
  public static final int internalDomain = R.string.internal_domain;
  public static final int internalUrl = R.string.internal_url;
  public static final int mainUrl = R.string.main_url;
  public static final int userUrl = R.string.user_url;
  public static final int paymentUrl = R.string.payment_url;
  public static final int exchangeUrl1 = R.string.exchange_url1;
  public static final int exchangeUrl2 = R.string.exchange_url2;
  public static final int rateRedirectUrl = R.string.rate_redirect_url;
  /**
   * The start template is filled by prepareStartUrl, which uses the {session}, {login}, {uid},
   * {lang} and {channel} placeholders.
   */
  public static final int startUrl = R.string.start_url;
  public static final int moreUrl = R.string.more_url;
  public static final int shareText = R.string.share_text;
  public static final int shareTitle = R.string.share_title;
  public static final int rateTitle = R.string.rate_title;
  public static final int rateMessage = R.string.rate_message;
  public static final int rateButton = R.string.rate_button;
  /**
   * Shown in both the cancelable waiting dialog and the non-cancelable loading dialog.
   */
  public static final int pleaseWait = R.string.please_wait;
  public static final int errorTitle = R.string.error_title;
}
