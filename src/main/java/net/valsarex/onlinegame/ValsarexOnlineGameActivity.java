/*
 * Runs the game screen. onCreate reads the install state from settingsPrefs, starts push, lets
 * subclasses load their settings, builds the views and the WebView with a JavaScript bridge, and
 * then posts the opening of the start page. The page bridge sends messages 102 and 103 to the
 * main-thread handler, which passes the "action" value to processJsAction. Links are read lazily
 * by prepareLinks, and after each loaded page the game session, login and uid are taken from
 * cookies and kept in settingsPrefs. Many protected methods here are empty hooks that subclasses
 * fill with language, referrer, social and purchase behaviour.
 */
package net.valsarex.onlinegame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.debugid.AppLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.valsarex.onlinegame.util.AlarmReceiver;
import push.LocaleEntry;
import push.NetworkHelper;
import push.PushManager;

/**
 * The game screen: main menu, the browser that plays the game pages with its JavaScript bridge,
 * the about screen, settings and service results, and the hooks its subclasses build on.
 */
public class ValsarexOnlineGameActivity extends Activity {

	private static final String TAG = "WSK:ValsarexOnlineGameActivity";

	// Request codes of the screens started from here
	protected static final int REQUEST_PREFERENCES = 100;
	/**
	 * onActivityResult reads two result codes from this screen: 301 turns debug logging on, and
	 * 302 sends a push status request.
	 */
	protected static final int REQUEST_SERVICE = 300;

	// How long the start waits for install attribution broadcasts
	protected static final long REFERRER_WAIT_MS = 10000;

	// Screens
	private static final int SCREEN_MENU = 0;
	/**
	 * updateView shows exactly one of the three layouts for the current screen, and shows the
	 * bottom buttons only with the browser.
	 */
	private static final int SCREEN_BROWSER = 1;
	private static final int SCREEN_ABOUT = 2;

	// Core and app info
	protected boolean debugEnabled = false;
	protected String packageName = "";
	protected String versionName = "";
	protected int versionCode = 0;
	protected String versionExtra = "";
	protected String guid = "";
	/**
	 * True only on the run that found no stored guid and created one, so later runs see false.
	 */
	protected boolean firstRun = false;

	// Settings
	protected SharedPreferences settingsPrefs = null;

	// Handler of self messages (JS bridge 102/103 and the subclasses' codes)
	protected Handler handler;

	// Browser, links and cookies
	protected WebView webView;
	protected CookieManager cookieManager;
	/**
	 * Group 1 is the session value; when the pattern matches more than once, parseCookies keeps
	 * the last match.
	 */
	protected String sessionIdPattern = "PHPSESSID=([0-9a-zA-Z]+)";
	/**
	 * While this is empty, isInternalRequest treats every link as external, so each navigation
	 * leaves the WebView.
	 */
	protected String internalDomain = "";
	protected String internalUrl = "";
	protected String mainUrl = "";
	protected String userUrl = "";
	protected String paymentUrl = "";
	protected String exchangeUrl1 = "";
	protected String exchangeUrl2 = "";
	protected String rateRedirectUrl = "";
	/**
	 * Empty until some URL is opened; scheduleStartPage and the Play button load the start page
	 * only while it is empty. openUrl sets it when a load begins and onPageFinished sets it again
	 * when the load ends.
	 */
	protected String currentUrl = "";
	protected boolean localHistoryEnabled = true;
	protected ArrayList<String> localHistory = new ArrayList<String>();
	/**
	 * When set, the next finished page wipes both the WebView history and localHistory, so Back
	 * cannot return to pages loaded before it.
	 */
	protected boolean clearHistoryPending = false;
	/**
	 * Makes prepareLinks run only once; later calls return at once with the links already filled
	 * in.
	 */
	protected boolean linksPrepared = false;
	protected boolean browserReady = false;
	protected boolean started = false;

	// Screens and views
	protected View mainLayout;
	protected View bottomButtonsLayout;
	protected ImageButton socialAuthButton;
	protected boolean socialAuthEnabled = false;
	private View browserLayout;
	private View aboutLayout;
	private View browserWaiting;
	private int screen = SCREEN_MENU;
	/**
	 * Set by showAbout; if true, closing About finishes the activity instead of going back to the
	 * menu.
	 */
	private boolean aboutOnExit = false;

	// Language
	protected String currentLanguage = "";
	protected ArrayList<LocaleEntry> languages = new ArrayList<LocaleEntry>();

	// Game account params
	protected String sessionPrefKey = "game_session";
	/**
	 * These are protected so a subclass can change them before prepareGameParams runs, which moves
	 * where the account is stored.
	 */
	protected String loginPrefKey = "game_login";
	protected String uidPrefKey = "game_uid";
	protected String gameSessionId = "";
	protected String gameLogin = "";
	protected String gameUid = "";

	// Referrer and install
	protected String referrerChannel = "";
	protected String referrerExtra = "";
	protected String referrerUrl = "";
	protected String referrerFriend = "";
	protected String referrerSource = "";
	protected String referrerMethod = "";
	/**
	 * True only while the delayed referrerWaitTask is still pending.
	 */
	protected boolean referrerWaitRunning = false;
	protected boolean appRegistrationEnabled = true;
	protected String advertisingId = "";

	// Waiting, progress and dialogs
	protected boolean waitingProcess = false;
	protected int waitCancelCode = 0;
	private ProgressDialog waitingDialog;
	private ProgressDialog loadingDialog;

	// Purchase
	protected boolean serverSideBuild = false;
	protected String billingMode = "";

	// Push and rate requests
	protected boolean notifyEnabled = true;
	/**
	 * If initSettings leaves this empty, onCreate falls back to the language in upper case, for
	 * example "en" becomes "EN".
	 */
	protected String pushTag = "";
	private PushManager pushManager;
	/**
	 * Stays at 0 until set, and with a limit of 0 requestRating never shows its dialog.
	 */
	private int rateRequestsLimit = 0;

	private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives only the GET_VK_FINGERPRINT action and any actions a subclass adds through
			// addIntentFilters.
			onLocalMessage(context, intent);
		}
	};

	private final Runnable referrerWaitTask = new Runnable() {
		@Override
		public void run() {
			if (debugEnabled) Log.i(TAG, "{referrerWait} Finished");
			// The flag is cleared before the hook runs, so processReferrerParams sees that the
			// wait is over.
			referrerWaitRunning = false;
			processReferrerParams();
		}
	};

	// ---------------------------------------------------------------------------------------------
	// Start-up
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppLog has to be set up before its debug flag is read on the next line.
		AppLog.init(getApplicationContext());
		debugEnabled = AppLog.isDebugEnabled();
		if (debugEnabled) Log.i(TAG, "onCreate");

		// The name packageName + "_preferences" matches the file Android uses for default shared
		// preferences, so anything stored there by default ends up in this same file.
		settingsPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Bound to the main looper so that messages from the page bridge, and from any other
		// thread, are handled on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleSelfMessage(msg);
			}
		};
		cookieManager = CookieManager.getInstance();

		// App info
		packageName = getPackageName();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
			// If this fails, versionName stays "" and versionCode stays 0.
			AppLog.logException(TAG, "Can't read package info!", e);
		}
		// The first run is the one that finds no install GUID yet
		guid = settingsPrefs.getString("guid", "");
		firstRun = guid.length() == 0;
		if (firstRun) {
			guid = UUID.randomUUID().toString();
			settingsPutString("guid", guid);
		}

		// Install referrer as chosen on an earlier run
		referrerChannel = settingsPrefs.getString("referrer_channel", "");
		referrerExtra = settingsPrefs.getString("referrer_extra", "");
		referrerUrl = settingsPrefs.getString("referrer_url", "");
		referrerFriend = settingsPrefs.getString("referrer_friend", "");
		referrerSource = settingsPrefs.getString("referrer_source", "");
		referrerMethod = settingsPrefs.getString("referrer_method", "");
		rateRequestsLimit = settingsPrefs.getInt("rate_requests_limit", 0);

		// Creates and starts the push manager before the subclass settings are loaded.
		getPushManager();

		initSettings();
		if (pushTag.length() == 0) pushTag = currentLanguage.toUpperCase();
		// The timestamp is written only once, because a stored 0 is what marks the install as not
		// yet registered.
		if (appRegistrationEnabled && settingsPrefs.getLong("app_install_registered", 0) == 0) {
			SharedPreferences.Editor editor = settingsPrefs.edit();
			editor.putLong("app_install_registered", NetworkHelper.getTimeSeconds());
			applyPreferences(editor);
		}
		// Attribution broadcasts may still come in for a new install
		if (referrerChannel.length() == 0) {
			referrerWaitRunning = true;
			// Removed in onDestroy if it has not run yet; if it does run, processReferrerParams
			// fires once, ten seconds after start.
			handler.postDelayed(referrerWaitTask, REFERRER_WAIT_MS);
		}

		// Order matters: initUI creates the views and the WebView that initUiExtra and
		// showMainMenu's updateView use, and prepareLinks fills the URLs before any page is
		// opened.
		prepareOnCreate();
		initUI();
		initUiExtra();
		prepareLinks();
		showMainMenu();

		IntentFilter filter = new IntentFilter("GET_VK_FINGERPRINT");
		// Subclasses add their own actions to the same filter before the receiver is registered.
		addIntentFilters(filter);
		LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);

		// The start page is posted rather than opened here, so it runs after onCreate returns and
		// does not replace a page a subclass opened during start-up.
		scheduleStartPage();
		// Runs on every create; scheduling again replaces the alarm from an earlier start.
		setupRepeatedAlarm(this);
	}

	/**
	 * Reads the language and the game account. Subclasses replace it.
	 */
	protected void initSettings() {
		// The base version reads only the language and the stored account; subclasses that replace
		// this method take over both.
		currentLanguage = settingsPrefs.getString("lang", "");
		prepareGameParams();
	}

	protected void prepareOnCreate() {
		if (debugEnabled) Log.i(TAG, "{prepareOnCreate} guid=" + guid + " first=" + firstRun);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	protected void initUI() {
		setContentView(LayoutIds.mainScreen);
		mainLayout = findViewById(ViewIds.mainLayout);
		browserLayout = findViewById(ViewIds.browserLayout);
		aboutLayout = findViewById(ViewIds.aboutLayout);
		bottomButtonsLayout = findViewById(ViewIds.bottomButtonsLayout);
		browserWaiting = findViewById(ViewIds.browserWaiting);
		socialAuthButton = (ImageButton) findViewById(ViewIds.socialAuthButton);

		// The about text opens the service screen on a long press
		findViewById(ViewIds.aboutText).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivityForResult(new Intent(ValsarexOnlineGameActivity.this, ServiceActivity.class), REQUEST_SERVICE);
				return true;
			}
		});

		webView = (WebView) findViewById(ViewIds.browser);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Pages call this bridge as "Android"; it posts to handler, whose messages end up in
		// handleSelfMessage.
		webView.addJavascriptInterface(new JavaScriptInterface(this, handler), "Android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps internal hosts in the WebView. Returning true for every
				// other link leaves the page where it is, even when no app can open the link.
				if (isInternalRequest(url, "{shouldOverrideUrlLoading}")) return false;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					AppLog.logException(TAG, "Can't open external link!", e);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (debugEnabled) Log.d(TAG, "{onPageFinished} " + url);
				currentUrl = url;
				// The history is wiped before the new URL is added, so after the start page the
				// list holds only that page. For example, [a, b] followed by the start page s
				// gives [s].
				if (clearHistoryPending) {
					view.clearHistory();
					localHistory.clear();
					clearHistoryPending = false;
				}
				// Only a URL that differs from the last entry is appended, so reloading the same
				// page adds no second entry.
				if (localHistoryEnabled && (localHistory.isEmpty() || !localHistory.get(localHistory.size() - 1).equals(url))) {
					localHistory.add(url);
				}
				setBrowserWaiting(false);
				// After every page the cookies are read again, so a login or logout in the page
				// updates the stored account.
				parseCookies(true);
				processPageFinished();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The waiting view is hidden on an error too; otherwise it would stay up with no
				// page finishing to hide it.
				setBrowserWaiting(false);
				onBrowserReceivedError(view, errorCode, description, failingUrl);
			}
		});
		browserReady = true;
	}

	protected void initUiExtra() {
	}

	protected void scheduleStartPage() {
		// Posted to the handler, so it runs only after onCreate and any work queued before it have
		// finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A page opened during the start (e.g. the network's start page) stays
				if (currentUrl.length() == 0) openStartUrl();
			}
		});
	}

	// ---------------------------------------------------------------------------------------------
	// Links and the browser
	// ---------------------------------------------------------------------------------------------

	protected void prepareLinks() {
		// Runs only on the first call; every later call keeps the values already read.
		if (linksPrepared) return;
		internalDomain = getString(StringIds.internalDomain);
		internalUrl = getString(StringIds.internalUrl);
		prepareMainUrl();
		userUrl = getString(StringIds.userUrl);
		paymentUrl = getString(StringIds.paymentUrl);
		exchangeUrl1 = getString(StringIds.exchangeUrl1);
		exchangeUrl2 = getString(StringIds.exchangeUrl2);
		rateRedirectUrl = getString(StringIds.rateRedirectUrl);
		linksPrepared = true;
		postPrepareLinks();
	}

	protected void postPrepareLinks() {
	}

	/**
	 * The main page lives on the internal domain.
	 */
	protected void prepareMainUrl() {
		// String.replace swaps every "{domain}" in the template, and a template without the
		// placeholder is kept as it is.
		mainUrl = getString(StringIds.mainUrl).replace("{domain}", internalDomain);
	}

	protected String getStartUrlTemplate() {
		return getString(StringIds.startUrl);
	}

	/**
	 * The start URL with the game params filled in, e.g. "...?session={session}&lang={lang}".
	 */
	protected String prepareStartUrl() {
		// Each value is URL-encoded before it goes into the template. A login "a b" becomes "a+b",
		// and a placeholder that is not in the template is simply skipped.
		return getStartUrlTemplate()
				.replace("{session}", encode(gameSessionId))
				.replace("{login}", encode(gameLogin))
				.replace("{uid}", encode(gameUid))
				.replace("{lang}", encode(currentLanguage))
				.replace("{channel}", encode(getGameChannel()));
	}

	private static String encode(String value) {
		try {
			// A null value becomes "" and then an empty parameter. UTF-8 is always available, so
			// the catch is there only for the checked exception.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	protected void openStartUrl() {
		prepareLinks();
		// Marks the history for clearing, so once the start page has loaded Back will not lead to
		// older pages.
		clearHistoryPending = true;
		setBrowserWaiting(true);
		openUrl(prepareUrl(prepareStartUrl()));
	}

	protected String prepareUrl(String url) {
		return url;
	}

	public void openUrl(String url) {
		if (debugEnabled) Log.i(TAG, "{openUrl} " + url);
		// Null or empty URLs, or a call made before initUI, are ignored and leave currentUrl
		// unchanged.
		if (url == null || url.length() == 0 || webView == null) return;
		currentUrl = url;
		webView.loadUrl(url);
	}

	/**
	 * Loads the main page; clearHistory drops the pages before it once it has loaded.
	 */
	protected void loadMainUrl(String url, boolean clearHistory) {
		clearHistoryPending = clearHistory;
		openUrl(url);
		showBrowser();
	}

	protected boolean isInternalRequest(String url, String callerTag) {
		// Matches the exact host or any subdomain of it: with domain "x.y", the host "m.x.y" is
		// internal but "ax.y" is not, because of the "." prefix.
		if (url == null || internalDomain.length() == 0) return false;
		String host = Uri.parse(url).getHost();
		boolean internal = host != null && (host.equals(internalDomain) || host.endsWith("." + internalDomain));
		if (debugEnabled) Log.d(TAG, callerTag + " internal=" + internal + " " + url);
		return internal;
	}

	protected void setBrowserWaiting(boolean waiting) {
		if (browserWaiting != null) browserWaiting.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	protected void openMarket(String marketPackage) {
		try {
			// Tries a store app through the market scheme first, and falls back to the store web
			// page in the WebView when no app handles it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketPackage)));
		} catch (Exception e) {
			openUrl("https://play.google.com/store/apps/details?id=" + marketPackage);
			showBrowser();
		}
	}

	/**
	 * Reads the game session, login and uid from the game's cookies and keeps them under the
	 * current keys.
	 */
	protected void parseCookies(boolean isLastUrl) {
		// Null means there are no cookies for the internal URL, and then the stored account is
		// kept as it is.
		String cookies = cookieManager.getCookie(internalUrl);
		if (cookies == null) return;
		String session = "";
		// A ";" is added at the end so that a pattern expecting a terminator still matches the
		// last cookie. Because the loop keeps the last match, "PHPSESSID=ab12" gives "ab12".
		Matcher m = Pattern.compile(sessionIdPattern).matcher(cookies + ";");
		while (m.find()) session = m.group(1);
		String login = "";
		String uid = "";
		for (String cookie : cookies.split(";")) {
			// The split limit of 2 keeps any "=" inside a value. A login "J%20D" is URI-decoded to
			// "J D", while uid is stored as it is.
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length != 2) continue;
			if (pair[0].equals("login")) login = Uri.decode(pair[1]);
			if (pair[0].equals("uid")) uid = pair[1];
		}
		// Nothing is written when all three values are unchanged. If cookies exist but contain no
		// session, the empty values are stored, which clears the account.
		if (session.equals(gameSessionId) && login.equals(gameLogin) && uid.equals(gameUid)) return;
		if (debugEnabled) Log.i(TAG, "{parseCookies} session changed, uid=" + uid);
		gameSessionId = session;
		gameLogin = login;
		gameUid = uid;
		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putString(sessionPrefKey, gameSessionId);
		editor.putString(loginPrefKey, gameLogin);
		editor.putString(uidPrefKey, gameUid);
		applyPreferences(editor);
	}

	protected void processPageFinished() {
	}

	protected void onBrowserReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (debugEnabled) Log.w(TAG, "{onBrowserReceivedError} " + errorCode + " " + description + " " + failingUrl);
	}

	// ---------------------------------------------------------------------------------------------
	// Game account, language, channels
	// ---------------------------------------------------------------------------------------------

	protected void prepareGameParams() {
		// Reads under whatever keys are set at the time of the call, so any change to the keys has
		// to come first.
		gameSessionId = settingsPrefs.getString(sessionPrefKey, "");
		gameLogin = settingsPrefs.getString(loginPrefKey, "");
		gameUid = settingsPrefs.getString(uidPrefKey, "");
	}

	protected String getGameUserId() {
		return gameUid;
	}

	protected String getGameChannel() {
		// The game, referrer and purchase channels all return referrerChannel unless a subclass
		// overrides them.
		return getReferrerChannel();
	}

	protected String getReferrerChannel() {
		return referrerChannel;
	}

	protected String getPurchaseChannel() {
		return getReferrerChannel();
	}

	/**
	 * The language list is fixed by the subclasses; nothing to refresh here.
	 */
	protected void checkLanguages(boolean force) {
	}

	protected void showLanguageDialog() {
	}

	protected void processReferrerParams() {
	}

	protected void setAdvertisingId(String id) {
		// Null becomes "" so that later string use never sees null.
		advertisingId = id == null ? "" : id;
	}

	// ---------------------------------------------------------------------------------------------
	// Screens and the menu
	// ---------------------------------------------------------------------------------------------

	protected void updateView() {
		// Needs the views set up by initUI, because it dereferences them all.
		mainLayout.setVisibility(screen == SCREEN_MENU ? View.VISIBLE : View.GONE);
		browserLayout.setVisibility(screen == SCREEN_BROWSER ? View.VISIBLE : View.GONE);
		bottomButtonsLayout.setVisibility(screen == SCREEN_BROWSER ? View.VISIBLE : View.GONE);
		aboutLayout.setVisibility(screen == SCREEN_ABOUT ? View.VISIBLE : View.GONE);
		socialAuthEnabled = isSocialAuthAvailable();
		socialAuthButton.setVisibility(socialAuthEnabled ? View.VISIBLE : View.GONE);
		String title = getAppTitle();
		setTitle(title);
		((TextView) findViewById(ViewIds.appTitle)).setText(title);
	}

	protected String getAppTitle() {
		return getString(StringIds.appName);
	}

	protected boolean isSocialAuthAvailable() {
		return false;
	}

	public void showMainMenu() {
		screen = SCREEN_MENU;
		updateView();
	}

	public void showBrowser() {
		screen = SCREEN_BROWSER;
		updateView();
	}

	/**
	 * Shows the about screen; onExit makes its close (or back) leave the app.
	 */
	public void showAbout(boolean onExit) {
		aboutOnExit = onExit;
		screen = SCREEN_ABOUT;
		updateView();
	}

	public void mainMenuPlayClick(View v) {
		if (debugEnabled) Log.i(TAG, "Menu button: Play");
		// Play loads the start page only when nothing has been opened yet; otherwise it goes back
		// to whatever page was last shown.
		if (currentUrl.length() == 0) openStartUrl();
		showBrowser();
	}

	public void mainMenuMoreClick(View v) {
		if (debugEnabled) Log.i(TAG, "Menu button: More");
		openUrl(prepareUrl(getString(StringIds.moreUrl)));
		showBrowser();
	}

	public void mainMenuPreferencesClick(View v) {
		startActivityForResult(new Intent(this, Preferences.class), REQUEST_PREFERENCES);
	}

	public void mainMenuShareClick(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, getString(StringIds.shareText));
		try {
			startActivity(Intent.createChooser(share, getString(StringIds.shareTitle)));
		} catch (Exception e) {
			AppLog.logException(TAG, "Can't share!", e);
		}
	}

	public void mainMenuAboutClick(View v) {
		showAbout(false);
	}

	public void aboutCloseClick(View v) {
		if (aboutOnExit) finish();
		else showMainMenu();
	}

	public void socialAuthButtonClick(View v) {
		showSnMenu();
	}

	/**
	 * Browser bar: the game's main page, the user's page, or back to the menu.
	 */
	public void BrowserButtonClick(View v) {
		// Any view other than the two browser buttons sends the user back to the menu and skips
		// showBrowser.
		if (v == null) return;
		prepareLinks();
		if (v.getId() == ViewIds.browserMainButton) openUrl(prepareUrl(mainUrl));
		else if (v.getId() == ViewIds.browserProfileButton) openUrl(prepareUrl(userUrl));
		else {
			showMainMenu();
			return;
		}
		showBrowser();
	}

	/**
	 * Back: browser history, then the menu; from the menu About is shown first when the
	 * about_on_exit setting is on. Returns false when the activity may close.
	 */
	protected boolean processBackButton() {
		// In the browser, Back walks the WebView history and falls back to the menu once that
		// history is empty.
		if (screen == SCREEN_BROWSER) {
			if (webView.canGoBack()) webView.goBack();
			else showMainMenu();
			return true;
		}
		if (screen == SCREEN_ABOUT) {
			aboutCloseClick(null);
			return true;
		}
		// From the menu, About is shown with onExit set, so the next Back goes through
		// aboutCloseClick and finishes the activity.
		if (settingsPrefs.getBoolean("about_on_exit", false)) {
			showAbout(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false here hands the key to the default handling, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && processBackButton()) return true;
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------------------------------------
	// JavaScript bridge and self messages
	// ---------------------------------------------------------------------------------------------

	protected void handleSelfMessage(Message msg) {
		// Both codes take the same path. A missing action arrives as "" from getBundleString,
		// which never returns null, so the equals checks are safe.
		if (msg.what == 102 || msg.what == 103) {
			Bundle params = msg.getData();
			processJsAction(getBundleString(params, JavaScriptInterface.KEY_EVENT_ACTION), params);
		}
	}

	/**
	 * The page's own actions: buy, menu, rate and the social ones.
	 */
	protected void processJsAction(String action, Bundle params) {
		if (debugEnabled) Log.i(TAG, "{processJsAction} " + action);
		// Actions not listed here are ignored.
		if (action.equals("buy")) openPurchasePage();
		else if (action.equals("menu")) showMainMenu();
		else if (action.equals("rate")) requestRating();
		else if (action.equals("join") || action.equals("join2") || action.equals("account") || action.equals("invite"))
			processSocialAction(action);
	}

	protected void openPurchasePage() {
		prepareLinks();
		openUrl(prepareUrl(paymentUrl));
		showBrowser();
	}

	protected void processSocialAction(String action) {
	}

	protected void showSnMenu() {
	}

	/**
	 * Hides the progress shown over the game before another screen takes over.
	 */
	protected void hideSmth() {
		hideLoadingProgress();
	}

	protected boolean isExtraFeatureEnabled() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Rate requests
	// ---------------------------------------------------------------------------------------------

	protected void setRateRequestsLimit(int limit) {
		rateRequestsLimit = limit;
		settingsPutInt("rate_requests_limit", limit);
	}

	/**
	 * Asks for a rating while fewer requests than the limit were made.
	 */
	protected void requestRating() {
		// The count goes up when the dialog is shown, not when the user answers it. With a limit
		// of 2, the third call returns without showing anything.
		int count = settingsPrefs.getInt("rate_requests_count", 0);
		if (count >= rateRequestsLimit) return;
		settingsPutInt("rate_requests_count", count + 1);
		new AlertDialog.Builder(this)
				.setTitle(StringIds.rateTitle)
				.setMessage(StringIds.rateMessage)
				.setPositiveButton(StringIds.rateButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						recordRate("rate");
						prepareLinks();
						openUrl(rateRedirectUrl);
						showBrowser();
					}
				})
				.setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						recordRate("later");
					}
				})
				.show();
	}

	private void recordRate(String result) {
		Bundle rate = new Bundle();
		rate.putString("result", result);
		// This holds the count after the increment, so the first request is recorded as "1".
		rate.putString("request", String.valueOf(settingsPrefs.getInt("rate_requests_count", 0)));
		onRateRecorded(rate);
	}

	protected void onRateRecorded(Bundle rateParams) {
	}

	// ---------------------------------------------------------------------------------------------
	// Waiting, toasts and dialogs
	// ---------------------------------------------------------------------------------------------

	protected void startWaiting(int code) {
		// Any earlier dialog is dismissed first, so only one waiting dialog exists at a time.
		stopWaiting();
		waitingProcess = true;
		waitCancelCode = code;
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage(getString(StringIds.pleaseWait));
		waitingDialog.setCancelable(true);
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The code is copied before the fields are reset, because onWaitCanceled may start
				// a new wait that sets them again.
				int code = waitCancelCode;
				waitingDialog = null;
				waitingProcess = false;
				onWaitCanceled(code);
			}
		});
		waitingDialog.show();
	}

	protected void stopWaiting() {
		waitingProcess = false;
		if (waitingDialog != null) {
			// The cancel listener is detached before dismissing, so closing the dialog from code
			// is not reported as a user cancel.
			waitingDialog.setOnCancelListener(null);
			waitingDialog.dismiss();
			waitingDialog = null;
		}
		hideLoadingProgress();
	}

	protected void onWaitCanceled(int code) {
		if (debugEnabled) Log.i(TAG, "{onWaitCanceled} " + code);
	}

	protected void showLoadingProgress() {
		// Shows at most one loading dialog; the dialog cannot be canceled by the user, so only
		// hideLoadingProgress removes it.
		if (loadingDialog != null) return;
		loadingDialog = ProgressDialog.show(this, null, getString(StringIds.pleaseWait), true, false);
	}

	protected void hideLoadingProgress() {
		if (loadingDialog == null) return;
		loadingDialog.dismiss();
		loadingDialog = null;
	}

	protected void showShortMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	protected void showLongMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	protected void showLongToast(int resId) {
		showLongMessage(getString(resId));
	}

	protected void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(StringIds.errorTitle).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	protected void showNotifyDialog(String title, String message) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// ---------------------------------------------------------------------------------------------
	// Settings helpers
	// ---------------------------------------------------------------------------------------------

	protected void applyPreferences(SharedPreferences.Editor editor) {
		// apply writes in the background and exists from API 9 on; older versions fall back to a
		// blocking commit.
		if (Build.VERSION.SDK_INT >= 9) editor.apply();
		else editor.commit();
	}

	protected void settingsPutInt(String key, int value) {
		applyPreferences(settingsPrefs.edit().putInt(key, value));
	}

	protected void settingsPutString(String key, String value) {
		applyPreferences(settingsPrefs.edit().putString(key, value));
	}

	/**
	 * The string resource, or def when it is missing or empty.
	 */
	protected String getStringOr(int resId, String def) {
		// getString throws for an unknown id, so a missing resource also returns def.
		try {
			String value = getString(resId);
			return isEmptyString(value) ? def : value;
		} catch (Exception e) {
			return def;
		}
	}

	protected static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Never null: "" for a missing bundle or key.
	 */
	public static String getBundleString(Bundle bundle, String key) {
		return getBundleStringOr(bundle, key, "");
	}

	public static String getBundleStringOr(Bundle bundle, String key, String def) {
		if (bundle == null) return def;
		// Any value type is turned into text, so an int 5 gives "5".
		Object value = bundle.get(key);
		return value == null ? def : value.toString();
	}

	/**
	 * Ints set by the page come as ints or, from events, as strings; anything else is 0.
	 */
	public static int getBundleInt(Bundle bundle, String key) {
		try {
			// " 42 " gives 42 after trimming. Text such as "abc", and a missing key that arrives
			// as "", both fail to parse and give 0.
			return Integer.parseInt(getBundleString(bundle, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Push, alarm, broadcasts
	// ---------------------------------------------------------------------------------------------

	protected PushManager getPushManager() {
		// Created and started only once, and the same instance is returned on later calls.
		if (pushManager == null) {
			pushManager = new PushManager(getApplicationContext());
			pushManager.start();
		}
		return pushManager;
	}

	/**
	 * Schedules the hourly reminder check; scheduling again replaces the earlier alarm.
	 */
	public static void setupRepeatedAlarm(Context context) {
		// FLAG_IMMUTABLE is added only from API 23. The same request code and the same intent give
		// back the same PendingIntent, so the new alarm replaces the old one.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), flags);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first check comes about an hour from now and then repeats roughly every hour; being
		// inexact, the system may shift the times.
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, alarm);
	}

	protected void addIntentFilters(IntentFilter filter) {
	}

	protected void onLocalMessage(Context context, Intent intent) {
		if (debugEnabled) Log.d(TAG, "{onLocalMessage} " + intent.getAction());
	}

	// ---------------------------------------------------------------------------------------------
	// Activity life cycle and results
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses may have changed what the screen offers since onCreate, so the view is
		// refreshed on every resume.
		started = true;
		// Subclasses may have changed what the screen offers since onCreate
		updateView();
		// The font size setting holds the text zoom in percent
		try {
			// A value of "120" sets 120% text zoom. A value that is not a number is logged and
			// leaves the zoom as it was.
			webView.getSettings().setTextZoom(Integer.parseInt(settingsPrefs.getString("font_size", "100")));
		} catch (NumberFormatException e) {
			AppLog.logException(TAG, "Wrong font size setting!", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the newest intent instead of the one that created the activity.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending referrer wait and the posted start-page task, so neither runs after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
		stopWaiting();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PREFERENCES) {
			// Result 100 clears the WebView cache along with its disk files; result 200 opens the
			// language dialog.
			if (resultCode == 100 && webView != null) webView.clearCache(true);
			if (resultCode == 200) showLanguageDialog();
		}
		if (requestCode == REQUEST_SERVICE) {
			if (resultCode == 301) {
				// The static AppLog flag is set as well, so logging stays on in other classes that
				// read it.
				AppLog.debugEnabled = true;
				debugEnabled = true;
			}
			// Asks the push manager for a status with the values 1 and "TEST".
			if (resultCode == 302) getPushManager().requestStatus(1, "TEST");
		}
	}
}
