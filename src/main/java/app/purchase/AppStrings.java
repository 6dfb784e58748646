/*
 * Holds string resource ids as static ints taken from the generated R class, so the purchase
 * classes refer to their texts, addresses and settings through this one holder. Each value is only
 * an id; the text is looked up at run time.
 */
package app.purchase;

import net.valsarex.onlinegamewithbillingmlsn.R;

/**
 * String resource ids used by the purchase classes.
 */
public final class AppStrings {
	public static final int purchaseTitle = R.string.purchase_title;
	/**
	 * Same app_name resource as the analytics StringIds.appTitle and the game package's
	 * StringIds.appName.
	 */
	public static final int appName = R.string.app_name;
	public static final int supportTextHeader = R.string.support_text_header;
	public static final int supportTextInfo = R.string.support_text_info;
	public static final int supportSubject = R.string.support_subject;
	public static final int supportEmail = R.string.support_email;
	public static final int supportChooserTitle = R.string.support_chooser_title;
	public static final int noNetworkConnection = R.string.no_network_connection;
	public static final int purchaseItems = R.string.purchase_items;
	/**
	 * Every entry from here to useUserIdAsSession is a string resource, so any URL, pattern or
	 * on/off value among them is parsed by whoever reads it.
	 */
	public static final int otherPaymentUrl = R.string.other_payment_url;
	public static final int oldUserMode = R.string.old_user_mode;
	public static final int sessionIdPattern = R.string.session_id_pattern;
	public static final int valsarexUrl = R.string.valsarex_url;
	/**
	 * Same valsarex_project resource that GameStrings.projectId holds, so the game's API calls and
	 * the purchase calls share one project value.
	 */
	public static final int valsarexProject = R.string.valsarex_project;
	public static final int valsarexSecret = R.string.valsarex_secret;
	public static final int useUserIdAsSession = R.string.use_user_id_as_session;
	public static final int supportDialogTitle = R.string.support_dialog_title;
	public static final int supportDialogMessage = R.string.support_dialog_message;
	/**
	 * Shared with the analytics StringIds.buttonOk and buttonCancel, which point at the same ok
	 * and cancel resources.
	 */
	public static final int buttonOk = R.string.ok;
	public static final int buttonCancel = R.string.cancel;
	public static final int selectPaymentMethod = R.string.select_payment_method;
	public static final int purchaseStartFailed = R.string.purchase_start_failed;
	public static final int purchaseErrorTitle = R.string.purchase_error_title;
	public static final int purchaseErrorMessage = R.string.purchase_error_message;
	public static final int purchaseDoneUrl = R.string.purchase_done_url;
	public static final int purchaseDelayed = R.string.purchase_delayed;
	public static final int paymentMethodWallet = R.string.payment_method_wallet;
	public static final int paymentMethodExchange1 = R.string.payment_method_exchange1;
	public static final int paymentMethodExchange2 = R.string.payment_method_exchange2;
	public static final int selectPaymentMethodTitle = R.string.select_payment_method_title;
	/**
	 * A separate resource from noNetworkConnection above and from ResString.noNetwork, so each of
	 * the three messages has to be edited on its own.
	 */
	public static final int errNoNetwork = R.string.err_no_network;
}
