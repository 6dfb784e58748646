package app.purchase;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * String resource ids used by the purchase classes.
 */
public final class AppStrings {
	public static final int errNoNetwork = R.string.err_no_network;
}
