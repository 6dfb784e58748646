package net.valsarex.onlinegame;

/**
 * Helper class for tracking static int references to various resources.
 */
public final class DrawableIds {
  /**
   * Used as the small status-bar icon on Lollipop and later and on every channel-based
   * notification.
   */
  public static final int smallIconDrawable = 2131492868;
}
