/*
 * Holds two fixed integer IDs for browser buttons as constants.
 */
package app.analytics;

public final class ResIds {
    public static final int browserMainButton = 2131230723;
    public static final int browserProfileButton = 2131230724;
}
