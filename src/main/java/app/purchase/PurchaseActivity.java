/*
 * Adds an in-app purchase flow to the online game activity. openPurchasePage either shows a
 * payment-method dialog or calls startWalletPurchase, which runs StartPurchaseTask to identify the
 * user on the server by a session id taken from cookies, or by the game user id. When
 * identification succeeds, the task copies the server's promo fields into the activity, and
 * launchPurchaseActivity starts the billing activity for request 101. onActivityResult then turns
 * its result code into a redirect, a fallback, an error or support dialog, or a call to
 * onPurchaseDone. Any log returned with the result goes to purchaseLog and is sent by SendLogTask
 * through sendLogRunnable, which retries after 60 seconds; purchaseInProgress keeps that to one
 * send at a time.
 */
package app.purchase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.debugid.AppLog;
import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegamewithbilling.ValsarexOnlineGamePurchaseActivity;
import push.ApiClient;
import push.NetworkHelper;

public class PurchaseActivity extends ValsarexOnlineGameActivity {

    private static final String TAG = "WSK:OnlineGameActivity";

    /**
     * Set in onCreate: true on API level 8 (FROYO) or later, but forced false when serverSideBuild
     * is set; when false, startWalletPurchase goes straight to fallbackToMain.
     */
    protected boolean billingAvailable = false;
    protected String valsarexUrl;
    protected String valsarexProject;
    protected String valsarexSecret = "";
    
    /**
     * Never sent as is: it always passes through getBillingKey, whose base version returns an
     * empty string.
     */
    String billingPublicKey = "mIIBIjAqBgkqhkiG9w0BAQErAAOeAQ8AMIwBCgKCAQEArA1bEKwUrSTDAbzDot+Wr3l+lTo1JHywosOroCWTptyr2zoe+KpVvFIUwPRX7c7e9oQ1Tt7eEuwNYyrZJDFSLXVUMewy6R/M5CNwr9p5QyGOBYIPTUei6Aogp9FrcQjqaPHRDvDdeM0dM2/02Or+bhSgrxHlKe26XCCYWd+wrWmn6cIbqwyeOku/ptCgrXtqEZRgDu2gq/jc69O7phMJYsxj2EtEUdFs35ldQhD/g7yMsX2mKh0VRw69wJdqi5wtHGS8CCa8h+ssFU83p8KWbzf7zPLWlFzJtg4xeSHt2+/f0LMrtYE3dhJlyzV3pBCswVMEeSIuDhaXUnfgtjo7lQIDAQAB";

	/**
	 * Rebuilt by StartPurchaseTask as encodeExtra(uid##channel##referrerExtra); for example uid
	 * 42, channel market and referrer extra x give "42##market##x" before encoding. It is cleared
	 * at the start of every identification attempt.
	 */
	protected String extraData = "";
	/**
	 * The action and personal fields stay empty until a successful identification copies the
	 * server's values over them.
	 */
	protected String actionText = "";
	protected String actionNotify = "";
	protected String actionUrl = "";
	protected String actionLast = "";
	protected String personalText = "";
	protected String personalUrl = "";
	protected boolean logEnabled = false;
	/**
	 * This class never assigns it; it reaches the billing activity as the test_enabled extra.
	 */
	protected boolean testEnabled = true;
	/**
	 * Only when debugEnabled is also set does it fill in sample promo text, and only if the server
	 * returned no action text.
	 */
	protected boolean debugMode = false;
	
	/**
	 * Holds the log from the last billing result. It is cleared after a send that succeeds or that
	 * reports a nonzero error code, and kept for a retry otherwise.
	 */
	protected String purchaseLog = "";
	/**
	 * Only SendLogTask reads and sets this flag, so it marks a log send in flight rather than a
	 * purchase.
	 */
	protected boolean purchaseInProgress = false;
    /**
     * Loaded from a string resource, where "1" turns it on; it makes isOtherPaymentDisabled return
     * false unless serverSideBuild is set.
     */
    protected boolean oldUserMode = false;
	/**
	 * Written from the server's "old" field on the background thread of StartPurchaseTask.
	 */
	protected boolean otherMethodsDisabled = false;
	protected boolean useUserIdAsSession = false;
	
	private String itemsList;
	private String walletUrl;
	/**
	 * Copied from the task's session only when a valid uid came back; otherwise it stays empty
	 * after an attempt.
	 */
	protected String sessionId;

	/**
	 * Called by StartPurchaseTask once the user is identified and the promo fields are copied in;
	 * overriding it can delay or replace the launch.
	 */
	protected void startPurchase() {
		launchPurchaseActivity();
	}
	
	protected void launchPurchaseActivity() {
		Intent i = new Intent(this, ValsarexOnlineGamePurchaseActivity.class);
		i.putExtra("title",      getStringOr(AppStrings.purchaseTitle, "Purchase"));
		i.putExtra("app_name",   getStringOr(AppStrings.appName, "Dawap"));
		i.putExtra("icon",       AppIcons.appIcon);
		i.putExtra("items",      itemsList);
		i.putExtra("key",        getBillingKey(billingPublicKey));
		i.putExtra("extra",      extraData);
		i.putExtra("action_text", 	actionText);
		i.putExtra("action_notify", actionNotify);
		i.putExtra("action_url",    actionUrl);
		i.putExtra("action_last",   actionLast);
		i.putExtra("personal_text", personalText);
		i.putExtra("personal_url",  personalUrl);
		i.putExtra("test_enabled", testEnabled);
		i.putExtra("log_enabled",  logEnabled);
		// The mapping is inverted: "0" is sent when isOtherPaymentDisabled returns true, and "1"
		// otherwise.
		i.putExtra("other_disabled",  isOtherPaymentDisabled() ? "0" : "1");
		i.putExtra("icons", getIconsParam());
		// Groups the server settings and the app identity under the single notify extra.
		Bundle b = new Bundle();
		b.putString("valsarex_url",     valsarexUrl);
		b.putString("valsarex_project", valsarexProject);
		b.putString("valsarex_secret",  valsarexSecret);
		b.putString("app_name", packageName);
		b.putString("app_version", versionName + " (" + String.valueOf(versionCode) + ")");
		// referrerUrl is URL-encoded so that its own ';' and '=' characters cannot be confused
		// with the separators of this key=value string.
		b.putString("app_info", "channel=" + getPurchaseChannel() + ";extra=" + referrerExtra + ";params=" + ";url=" + URLEncoder.encode(referrerUrl));
		i.putExtra("notify", b);
		i.putExtra("debug",  debugEnabled);
		i.putExtra("guid",   guid);
		configurePurchaseIntent(i);
		// Request code 101 is the only one that onActivityResult maps to purchase outcomes.
		startActivityForResult(i, 101);
		// Saving action text as current action...
		String cact = "";
		if (actionText.length() > 0) { cact = actionText; }
		// When both texts are set, the personal text wins because it is assigned last.
		if (personalText.length() > 0) { cact = personalText; }
		if (cact.length() > 0) {
			if (debugEnabled) { Log.d(TAG, "Saving current action text: " + cact); }
			try {
				SharedPreferences.Editor e = settingsPrefs.edit();
				e.putString("current_action", cact);
				// A failure to store the text is logged and does not stop the purchase, which has
				// already been started.
				applyPreferences(e);
			} catch (Exception e) {
				AppLog.logException(TAG, "Problem saving current action text!", e);
			}
		}
	}

	// Called when a purchase is done; subclasses may override.
	protected void onPurchaseDone(Bundle extra, String data, String signature) {
		if (debugEnabled) { Log.i(TAG, "Purchase done event"); }
	}
	
    /**
     * @return true when payment methods other than Google Wallet may be offered
     */
    protected boolean isOtherPaymentDisabled() {
        // The order of checks decides the result. serverSideBuild beats everything, and
        // oldUserMode beats otherMethodsDisabled; so with serverSideBuild false, oldUserMode true
        // and otherMethodsDisabled true, the method returns false.
        if (serverSideBuild) { return true; }
            if (oldUserMode) { return false; }
        if (otherMethodsDisabled) { return true; }
        return false;
    }
    
    /**
     * A single runnable can be posted many times; each run creates a new SendLogTask, since an
     * AsyncTask instance can execute only once.
     */
    private Runnable sendLogRunnable = new Runnable() {
		@Override
		public void run() {
			if (debugEnabled) { Log.d(TAG, "Task: SendPurchaseLog"); }
        	new SendLogTask().execute();
		}
    };

    protected String buildSupportText() {
        // The body ends with the user data; sendSupportEmail appends the closing separator line.
        String text = getString(AppStrings.supportTextHeader) + "\n\n\n==============================================\n";
        text += getString(AppStrings.supportTextInfo) + "\n";
        text += "Platform: Android" + "\n";
        text += "App package: " + packageName + "\n";
        text += "App version: " + versionName + " (" + String.valueOf(versionCode) + ")\n";
        text += "GUID: " + guid + "\n";
        text += "User: " + getGameUserId() + "\n";
        return text;
    }

    protected String buildSupportSubject() {
        String text = getString(AppStrings.supportSubject) + 
            " (" + getGameUserId() + "@" + packageName + ")";
        return text;
    }

    protected void sendSupportEmail() {
        String mailSubject = buildSupportSubject();
        String mailBody = buildSupportText();
        mailBody += "==============================================\n";
        String mailRcpt = getString(AppStrings.supportEmail);
        if (debugEnabled) { Log.i(TAG, "Support message subject: " + mailSubject); }
        if (debugEnabled) { Log.i(TAG, "Support message text: " + mailBody); }
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle mail.
            i.setType("message/rfc822");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            i.putExtra(Intent.EXTRA_TEXT, mailBody);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailRcpt });
            startActivity(Intent.createChooser(i, getString(AppStrings.supportChooserTitle)));
        } catch (Exception e) {
            // If no app can take the intent, the failure is logged instead of crashing the
            // activity.
            AppLog.logException(TAG, "Can't start support intent!", e);
        }
    }
    
    public void startWalletPurchase() {
		if (debugEnabled) { Log.i(TAG, "Purchase items via Google Wallet..."); }
		if (!billingAvailable) {
			fallbackToMain();
		} else {
			String bk = getBillingKey(billingPublicKey);
			// An empty key only shows a warning; the purchase still goes on.
			if (bk.equals("")) { 
				showShortMessage("WARNING: Billing key invalid!");
			}
			// The network is checked before the task starts, so the task is never run offline from
			// here.
			if (!NetworkHelper.isNetworkAvailable(this)) {
				showLongToast(AppStrings.noNetworkConnection);
			} else {
			      new StartPurchaseTask().execute();
			}
		}
    }

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled) { Log.i(TAG, "onCreate"); }
		billingAvailable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
		if (serverSideBuild) {
			billingAvailable = false;
		}
		billingMode = "google";
	    itemsList = getStringOr(AppStrings.purchaseItems, "");
	    walletUrl 	= getStringOr(AppStrings.otherPaymentUrl, "");
		if (getStringOr(AppStrings.oldUserMode, "").equals("1")) { oldUserMode = true; }
		// The default pattern captures the alphanumeric value of the PHPSESSID cookie as group 1,
		// which StartPurchaseTask reads.
		sessionIdPattern = getStringOr(AppStrings.sessionIdPattern, "PHPSESSID=([0-9a-zA-Z]+)");
		valsarexUrl = getString(AppStrings.valsarexUrl);
		valsarexProject = getString(AppStrings.valsarexProject);
		valsarexSecret = getString(AppStrings.valsarexSecret);
		useUserIdAsSession = getStringOr(AppStrings.useUserIdAsSession, "").equals("1");
	}

	protected void showSupportDialog() {
		if (debugEnabled) { Log.d(TAG, "{requestForSupport}"); }
	
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(AppStrings.supportDialogTitle);
		adb.setMessage(AppStrings.supportDialogMessage);
	
		adb.setPositiveButton(AppStrings.buttonOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendSupportEmail();
			}
		});
		// A null listener lets Cancel just dismiss the dialog.
		adb.setNegativeButton(AppStrings.buttonCancel, null);
		adb.create().show();
	}
	
	// Configurable functions...
	
	protected void configurePurchaseIntent(Intent intent) {}
	
	// Overriden default functions...
	
	@Override
	public void openPurchasePage() {
		// A resource value of "1" opens dialog 100, which is built in onCreateDialog; any other
		// value goes straight to the wallet purchase.
		if (getString(AppStrings.selectPaymentMethod).equals("1")) {
			if (debugEnabled) { Log.i(TAG, "Purchase items. Select method dialog..."); }
			showDialog(100);
		} else {
			startWalletPurchase();
		}
	}
	
	/**
	 * Returns true only after opening walletUrl. When it returns false, callers such as
	 * onPostExecute show their own failure message. In that branch the main page is opened only
	 * when a personal text exists without a personal URL.
	 */
	public boolean fallbackToMain() {
		if (!isOtherPaymentDisabled()) {
			if (debugEnabled) { Log.i(TAG, "Other payment methods are disabled!"); }
			if ((!personalText.equals(""))&&(personalUrl.equals(""))) {
				if (debugEnabled) { Log.i(TAG, "Redirect to main because of activated personal action!"); }
				openUrl(prepareUrl(mainUrl));
			}
			return false;
		}
		openUrl(prepareUrl(walletUrl));
		return true;
	}

	protected String getIconsParam() {
		// to be overriden
		return "";
	}
	
	/**
	 * The base version ignores its argument, so an override is needed for a non-empty key.
	 */
	protected String getBillingKey(String key) {
		// to be overriden
		return "";
	}
	
	/**
	 * The base version returns its input unchanged.
	 */
	protected String encodeExtra(String dec) {
		// to be overriden
		return dec;
	}
	
	/**
	 * Its fields shadow the activity's fields. They are filled on the background thread and copied
	 * to the activity on the UI thread only when a valid uid returns, so a failed request leaves
	 * the earlier values in place.
	 */
	class StartPurchaseTask extends AsyncTask<Void, Void, Boolean> {
		
		boolean enabled       = false;
		boolean oldUserWarning = false; 
		
        String session        = "";
        String uid            = "";
        String actionText     = "";
        String actionNotify   = "";
        String actionLast     = "";
        String actionUrl      = "";
        String personalText   = "";
        String personalUrl    = "";
        boolean logEnabled    = false;

        private ApiClient client;
        
		@Override
		protected void onPreExecute() {
			if (debugEnabled) { Log.d(TAG, "{AsyncStartPurchase.onPreExecute}"); }
        	// The appended semicolon makes every cookie, the last one included, end with a
        	// separator for patterns that expect one.
        	String cookies = cookieManager.getCookie(internalUrl) + ";";
        	String pattern = sessionIdPattern;
        	Pattern p = Pattern.compile(pattern);
        	Matcher m = p.matcher(cookies);
        	// Keeps the last match; "PHPSESSID=abc; x=1; PHPSESSID=def;" yields "def".
        	while (m.find()) {
        	    session = m.group(1);
        	}
        	if (debugEnabled) { Log.i(TAG, "template: " + pattern); }
        	if (debugEnabled) { Log.i(TAG, "cookie: " + cookies); }
        	if (debugEnabled) { Log.i(TAG, "session: " + session); }
        	// Replaces any cookie result, so the pattern's outcome is ignored in this mode.
        	if (useUserIdAsSession) {
        		session = getGameUserId();
        		if (debugEnabled) { Log.i(TAG, "Using user ID as session: " + session); }
        	}
        	// In this branch and the waiting branch, enabled stays false, so doInBackground and
        	// onPostExecute both return without doing anything.
        	if (session.equals("")) {
        		// cannot get session ID!
				showLongToast(AppStrings.purchaseStartFailed);
				openUrl(mainUrl);
			} else if (waitingProcess) {
				if (debugEnabled) { Log.w(TAG, "Already waiting for process! id=" + waitCancelCode); }
			} else {
				startWaiting(20);
				extraData = ""; sessionId = "";
				// Read on the UI thread here so that the background step can use it without
				// calling back into the activity.
				oldUserWarning = isExtraFeatureEnabled();
				client = new ApiClient(getApplicationContext());
				client.debug = debugEnabled;
	        	client.configure(valsarexUrl, valsarexProject, valsarexSecret);
				enabled = true;
				showLoadingProgress();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (debugEnabled) { Log.d(TAG, "{AsyncStartPurchase.doInBackground} startProcess=" + enabled); }
			if (!enabled) { return false; }
			// Do purchase starting task...
			client.setAction("user");
			client.addStringParam("session", session);
			client.sendRequest();
			// Either a transport failure or a nonzero server error code makes onPostExecute take
			// the fallback path.
			if (!client.success) { return false; }
			if (client.errorCode != 0) { return false; }
			uid = client.getResponseString("uid");
			if (debugEnabled) { Log.i(TAG, "=> UID: " + uid); }
			actionText   = client.getResponseString("action_text");
			actionNotify = client.getResponseString("action_notify");
			actionUrl    = client.getResponseString("action_url");
			actionLast   = client.getResponseString("action_last");
			if (debugEnabled) { Log.i(TAG, "=> Action text: " + actionText); }
			if (debugEnabled) { Log.i(TAG, "=> Action notify: " + actionNotify); }
			if (debugEnabled) { Log.i(TAG, "=> Action url: " + actionUrl); }
			if (debugEnabled) { Log.i(TAG, "=> Action last: " + actionLast); }
			// Strips a single trailing period; "Sale 20%." becomes "Sale 20%".
			if (actionText.endsWith(".")) {
				actionText = actionText.substring(0, actionText.length() - 1);
				if (debugEnabled) { Log.i(TAG, "=> Action text updated: [" + actionText + "]"); }
			}
			personalText = client.getResponseString("personal_promo_text");
			personalUrl  = client.getResponseString("personal_promo_url");
			if (debugEnabled) { Log.i(TAG, "=> Personal text: " + personalText); }
			if (debugEnabled) { Log.i(TAG, "=> Personal url: "  + personalUrl); }
			logEnabled = client.getResponseString("log").equals("1");
			if (debugEnabled) { Log.i(TAG, "=> Log enabled: "  + logEnabled); }
			otherMethodsDisabled = client.getResponseString("old").equals("1");
			if (debugEnabled) { Log.i(TAG, "=> Old user: "  + otherMethodsDisabled); }
			// The extra-feature check overrides the server flag, so other methods stay available
			// whatever "old" says.
			if (oldUserWarning) {
				if (debugEnabled) { Log.w(TAG, "WARNING: Disabling old user mode! (for social network access)"); }
                otherMethodsDisabled = false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (debugEnabled) { Log.d(TAG, "{AsyncStartPurchase.onPostExecute} res=" + result); }
			if (!enabled) { return; }
			// An activity that is closing must not open URLs or start the purchase.
			if (isFinishing()) { return; } // activity is going to close or died
			stopWaiting();
			
			if (!result) {
				if (debugEnabled) { Log.d(TAG, "**** Identification process failed!"); }
		        // The toast appears only when the fallback opened nothing.
		        if (!fallbackToMain()) {
		            showLongToast(AppStrings.purchaseStartFailed);
		        }
				return;
			}
			
			// An empty uid or "0" means the server did not identify the user.
			if ((!uid.equals("")) && (!uid.equals("0"))) {
				// Prepare purchase parameters
				extraData = encodeExtra(uid + "##" + getPurchaseChannel() + "##" + referrerExtra);
				sessionId = session;
				PurchaseActivity.this.actionText   = actionText;
				PurchaseActivity.this.actionNotify = actionNotify;
				PurchaseActivity.this.actionUrl    = actionUrl;
				PurchaseActivity.this.actionLast   = actionLast;
				PurchaseActivity.this.logEnabled   = logEnabled;
				PurchaseActivity.this.personalText = personalText;
				PurchaseActivity.this.personalUrl  = personalUrl;
				// Sample promo values appear only when both debugEnabled and debugMode are set and
				// the server sent no action text.
				if ((actionText.equals("")) && (debugEnabled) && (debugMode)) {
		        	PurchaseActivity.this.actionText = "(DEBUG) Текст акции. Длинный текст, возможно на несколько строчек. Как это будет смотреться на разных экранах."; 
		           	PurchaseActivity.this.actionNotify = "(DEBUG) Уведомление об акции"; 
		           	PurchaseActivity.this.actionUrl    = "http://promo.example/"; 
		           	PurchaseActivity.this.actionLast   = "1";
				}
				
				// Everything is prepared. Starting purchase activity...
				startPurchase();
				return;
			}
			
			if (debugEnabled) { Log.d(TAG, "User undefined! Purchase process cancelled!"); }
			showLongToast(AppStrings.purchaseStartFailed);
			openUrl(mainUrl);
		}
		
	}
		
	/**
	 * Sends purchaseLog, along with app, referrer and device details, to the server's log action.
	 */
	class SendLogTask extends AsyncTask<Void, Void, Boolean> {
		
        	boolean enabled = false;
        	// True only for the task that set purchaseInProgress, the one that may clear it.
        	boolean ownsProgressFlag = false;
        	
        	private ApiClient client;
        	
		@Override
		protected void onPreExecute() {
        	// This guards against a second send while one is in flight. The flag is set before the
        	// early returns below, and the task that set it clears it in onPostExecute, even when
        	// nothing was sent.
        	if (purchaseInProgress) {
        		return;
        	}
        	purchaseInProgress = true;
        	ownsProgressFlag = true;
        	// These locals shadow the activity fields and are read fresh from resources; the
        	// secret still comes from the activity field.
        	String valsarexUrl = getString(AppStrings.valsarexUrl);
    		String valsarexProject = getString(AppStrings.valsarexProject);
	    	if ((isEmptyString(valsarexUrl)) || (isEmptyString(valsarexProject))) {
				return;
			}
			if (isEmptyString(purchaseLog)) {
				return;
			}
			if (!NetworkHelper.isNetworkAvailable(PurchaseActivity.this)) {
				if (debugEnabled) { Log.d(TAG, "[taskSendPurchaseLog] No network connectoin!"); }
				// Retries in 60000 ms, which is 60 seconds. The flag is cleared in onPostExecute,
				// so the retry can claim it.
				handler.postDelayed(sendLogRunnable, 60000);
				return;
			}
        	enabled = true;
        	client = new ApiClient(getApplicationContext());
    		client.debug = debugEnabled;
        	client.configure(valsarexUrl, valsarexProject, valsarexSecret);
        	// Country and language come from the current configuration locale, for example "US"
        	// and "en".
        	Locale locale = getResources().getConfiguration().locale;
        	String country = locale.getCountry();
        	String lang = locale.getLanguage();
        	client.setAction("log");
        	client.addStringParam("package_name",    packageName);
        	client.addStringParam("version_code",    String.valueOf(versionCode));
        	client.addStringParam("version_name",    versionName);
        	client.addStringParam("version_extra",   versionExtra);
        	client.addStringParam("referrer_channel", getPurchaseChannel());
        	client.addStringParam("referrer_extra",   referrerExtra);
        	client.addStringParam("referrer_url",     referrerUrl);
        	client.addStringParam("os_type",      "android");
        	client.addStringParam("os_version",   android.os.Build.VERSION.RELEASE);
        	client.addStringParam("sdk",          "" + android.os.Build.VERSION.SDK_INT);
        	client.addStringParam("brand",        android.os.Build.BRAND);
        	client.addStringParam("model",        android.os.Build.MODEL);
        	client.addStringParam("country",      country);
        	client.addStringParam("lang",         lang);
        	client.addStringParam("log",          purchaseLog);
        	client.addStringParam("debug",        debugEnabled ? "1" : "0");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!enabled) { return false; }
    		client.sendRequest();
    		return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (enabled && !isFinishing()) {
				// A retry is scheduled only for a failed send with error code 0. A success, or any
				// server error code, clears the log so that it is not sent again.
				if ((!client.success) && (client.errorCode == 0)) {
					handler.postDelayed(sendLogRunnable, 60000);
				} else {
					purchaseLog = "";
				}
			}
        	if (ownsProgressFlag) {
        		purchaseInProgress = false;
        	}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (debugEnabled) { Log.i(TAG, "Activity result for: " + requestCode + " result=" + resultCode); }
        // Hidden for every result, since showLoadingProgress was called when identification began.
        hideLoadingProgress();
        if (data != null) {
			String log = data.getStringExtra("log"); 
			// Overwritten even with null or empty, so a later retry sends nothing stale.
			purchaseLog = log;
			if (!isEmptyString(log)) {
				if (debugEnabled) { Log.i(TAG, "Log receivied: " + log); }
				handler.post(sendLogRunnable);
			}
        }
        if (requestCode == 101) {
			// Result 0 and codes 10001, 10005 and 10004 all end in fallbackToMain; only the debug
			// logging differs.
			if (resultCode == 0) {
				fallbackToMain();
			} else if (resultCode == 10001) {
				fallbackToMain();
			} else if (resultCode == 10005) {
				if (debugEnabled) { Log.i(TAG, "Billing disabled after error!"); }
				fallbackToMain();
			} else if (resultCode == 10004) {
				if (debugEnabled) { Log.i(TAG, "No items to purchase!"); }
				fallbackToMain();
			} else if (resultCode == 10002) {
				// Code 10002 opens the action URL and code 10007 opens the personal URL, each only
				// when the server supplied one.
				if (!actionUrl.equals("")) {
					openUrl(prepareUrl(actionUrl));
				}
			} else if (resultCode == 10007) {
				if (!personalUrl.equals("")) {
					openUrl(prepareUrl(personalUrl));
				}
			} else if (resultCode == 10003) { /// error
				// Code 10003 first runs the fallback and then shows an error dialog on top of it.
				fallbackToMain();
		        AlertDialog.Builder b = new AlertDialog.Builder(this);
		        b.setTitle(AppStrings.purchaseErrorTitle);
		        b.setMessage(AppStrings.purchaseErrorMessage);
		        b.setIcon(android.R.drawable.ic_dialog_alert);
		        b.setPositiveButton(AppStrings.buttonOk, null);
		        b.show();
			} else if (resultCode == 10000) { /// purchase complete
				// The default redirect is the purchaseDoneUrl resource, replaced by a non-empty
				// order_url from the result's extra bundle.
				String redirect = getString(AppStrings.purchaseDoneUrl);
			    if (data != null) {
			    	Bundle extra = data.getBundleExtra("extra");
			    	if (extra != null) {
			    		String orderUrl = getBundleString(extra, "order_url");
			    		if (!orderUrl.equals("")) {
			    			redirect = orderUrl;
			    		}
			    	}
			    	if (debugEnabled) { Log.i(TAG, "Purchase finished! Order URL: " + redirect); }
			    	// Any success value other than "1" only shows a delayed-purchase message;
			    	// onPurchaseDone and the redirect still run.
			    	if (!getBundleString(extra, "success").equals("1")) {
			    		showLongMessage(getString(AppStrings.purchaseDelayed));
						if (debugEnabled) { Log.i(TAG, "WARN: Purchase delayed!"); }
			    	}
			    	onPurchaseDone(extra,
			    			       data.getStringExtra("purchase"),
			    			       data.getStringExtra("signature"));
			    }
				// Runs even when data is null, and then goes to the default done URL.
				openUrl(prepareUrl(redirect));
			} else if (resultCode == 10006) { /// support!
				if (debugEnabled) { Log.i(TAG, "Request for support!"); }
				showSupportDialog();
			}
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialogs known to the base class take priority; only id 100 is built here.
    	Dialog dialog = super.onCreateDialog(id); 
    	if (dialog != null) { return dialog; }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case 100:
            // Both exchange URLs must be non-null, or no dialog is built.
            if ((exchangeUrl1 != null)&&(exchangeUrl2 != null)) {
                String google = getString(AppStrings.paymentMethodWallet);
                String ex1 = getString(AppStrings.paymentMethodExchange1);
                String ex2 = getString(AppStrings.paymentMethodExchange2);
                Spanned[] list1 = new Spanned[2];
                Spanned[] list2 = new Spanned[3];
                list1[0] = Html.fromHtml(google);
                list1[1] = Html.fromHtml(ex1);
                list2[0] = Html.fromHtml(google);
                list2[1] = Html.fromHtml(ex1);
                list2[2] = Html.fromHtml(ex2);
                builder.setTitle(getString(AppStrings.selectPaymentMethodTitle));
                // Offers three choices when exchangeUrl2 is non-empty and two otherwise; item
                // indexes 0, 1 and 2 match the switch below.
                builder.setItems( (!exchangeUrl2.equals(""))? list2 : list1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
        				// The current time in milliseconds is appended to the chosen exchange URL,
        				// so each choice opens a different URL.
        				long time = System.currentTimeMillis();
	                	switch (item) {
	                	case 0:
	                		if (debugEnabled) { Log.i(TAG, "Selected: GoogleWallet"); }
	        				startWalletPurchase();
	                		break;
	                	case 1:
	                		if (debugEnabled) { Log.i(TAG, "Selected: Exchange-1"); }
	                		openUrl(exchangeUrl1 + time);
	                		break;
	                	case 2:
	                		if (debugEnabled) { Log.i(TAG, "Selected: Exchange-2"); }
	                		openUrl(exchangeUrl2 + time);
	                		break;
	                	default:
	                		if (debugEnabled) { Log.i(TAG, "Selected: ?"); }
	                		break;
	                	};
                    }
                });
            } else {
            	return null;
            }
            return builder.create();
        }
        return null;
    }

    @Override
    public void addIntentFilters(IntentFilter intentFilters) {
		super.addIntentFilters(intentFilters);
		if (debugEnabled) { Log.d(TAG, "Adding intent filter: PURCHASE_DONE"); }
		// Registers the action that onLocalMessage turns into onPurchaseDone.
		intentFilters.addAction("PURCHASE_DONE");
    }

    @Override
    protected void onLocalMessage(Context context, Intent intent) {
    	super.onLocalMessage(context, intent);
        if ((intent != null)&&(intent.getAction().equals("PURCHASE_DONE"))) {
        	if (debugEnabled) { Log.i(TAG, "Purchase message -> {onPurchaseDone} (???)"); }
            // A broadcast carries no purchase data or signature, so empty strings are passed for
            // both.
            onPurchaseDone(intent.getExtras(), "", "");
        }
    }

}
