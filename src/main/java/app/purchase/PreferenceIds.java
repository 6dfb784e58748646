package app.purchase;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * Preference screen resource ids used by the purchase build.
 */
public final class PreferenceIds {
	/**
	 * An XML resource id that is read as a preference screen, not as a string.
	 */
	public static final int preferencesXml = R.xml.preferences;
}
