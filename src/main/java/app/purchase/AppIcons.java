package app.purchase;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Drawable resource ids used by the purchase classes.
 */
public final class AppIcons {
	/**
	 * Launcher icon id, the same drawable that IconIds uses as the notification large icon.
	 */
	public static final int appIcon = R.drawable.ic_launcher;
}
