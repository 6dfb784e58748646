/*
 * Adds language selection, referral attribution and analytics reporting on top of the purchase
 * activity. initSettings reads pipe-separated string resources into the language list, alias map
 * and external-package offers, then picks and saves currentLanguage. It also creates the
 * EventManager and reads the Adjust event tokens. prepareOnCreate adds the shared base params and
 * posts handler message 300 for 50 seconds later, which registers the install; it also handles any
 * launch deeplink. INSTALL_RECEIVER and ADJUST_ATTRIBUTION broadcasts add entries to
 * referralSources, which applyReferrer merges into the persisted referrer fields. JavaScript
 * actions, page loads, purchases and browser errors each turn into tracker events that carry those
 * base params.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.debugid.AppLog;
import app.purchase.PurchaseActivity;
import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegamewithbillingml.PreferencesML;
import push.LocaleEntry;
import push.NetworkHelper;

import org.json.JSONObject;

public class OnlineGameActivity extends PurchaseActivity {

    /**
     * Attribution candidates waiting for applyReferrer: source 1 comes from INSTALL_RECEIVER,
     * source 2 from ADJUST_ATTRIBUTION. Each handler checks for an entry of its own source before
     * adding, so there is at most one entry per source. The list is created in initSettings, so it
     * is null before that runs.
     */
    protected ArrayList<TrackerConfig> referralSources;
    /**
     * Filled in initSettings from the system configuration: the language in lower case, the
     * country in upper case, or empty strings when no system locale exists. The language is the
     * lookup key for picking a game language.
     */
    protected String systemLanguage = "";
    protected String systemCountry = "";
    /**
     * Set together in initSettings when the system language (after alias mapping) matches a
     * language entry that has a package name. offerExternalVersion reads externalOfferPending,
     * clears it and shows dialog 302, so the offer appears at most once per activity instance.
     */
    protected String externalLanguage = "";
    protected String externalPackage = "";
    protected String externalTitle = "";
    protected boolean externalOfferPending = false;
    /**
     * Filled by the language-list click in dialog 301 and read later by the confirmation buttons.
     * They live in fields because the listener runs after the list click handler has returned.
     */
    protected String selectedLanguage = "";
    protected String selectedLanguageTitle = "";
    protected String selectedExternalPackage = "";

    /**
     * Created in initSettings. The overrides here call it without a null check, so initSettings
     * must run before parseCookies, prepareOnCreate or any event-sending path.
     */
    protected EventManager eventManager = null;

    /**
     * All three are loaded from preferences once, in parseCookies, and replaced together when a
     * new visit is recorded.
     */
    protected String lastVisitTime = "";	// Time as UNIX-timestamp / seconds
    protected String lastVisitDate = "";	// Date as string in format YYYYMMDD
    protected String lastVisitUser = "";

    /**
     * Taken from the "referrer" extra of the INSTALL_RECEIVER broadcast and sent as the "referrer"
     * param of the install event. It stays empty if that broadcast never arrives.
     */
    private String installReferrer = "";	// Referrer data sent by Google Play
    /**
     * Maps event type to Adjust token, parsed in initSettings from "type:token;type:token". The
     * lookup keys used here are "level<N>", "purchase" and "reg"; a type with no token sends no
     * Adjust event.
     */
    private Bundle adjustTokens = null;

    /**
     * Highest level reported so far, persisted as "last_level". processJsAction only raises it, so
     * a level event fires once per new maximum.
     */
    protected int lastLevel = 0;			// Previous level in game

    /**
     * Set by the JavaScript "start" action. processPageFinished consumes it and resets it, so the
     * flag applies only to the page load during which the action arrived.
     */
    protected boolean startPageSeen = false;

    /**
     * Both hold Unix seconds, with 0 meaning "not yet recorded". They are restored from
     * preferences in prepareOnCreate, and registerUser / recordTraining use them as once-only
     * guards.
     */
    protected long registrationTime = 0;
    protected long trainingTime = 0;

    /**
     * Last "user" value from the JavaScript "user" action. getGameUserId returns it instead of the
     * base class value only when userIdFromJs is on.
     */
    protected String jsUserId = "";

    protected boolean userIdFromJs = false;

    /**
     * Read from a resource flag that equals "1". When on, applyLocale also stores the upper-cased
     * language key as pushTag.
     */
    protected boolean uppercaseGameLanguage = true;

    /**
     * User ID seen at the last finished page load. It starts empty, so the first
     * processPageFinished always counts as a change and saves the current game parameters.
     */
    public String currentUserId = "";

    /**
     * Page name and arrival time in seconds of the last deeplink that carried a page.
     * onPurchaseDone attributes a purchase to it only within 3600 seconds.
     */
    protected String deeplinkPage = "";
    protected long deeplinkTime = 0;

    /**
     * True once "app_install_registered" holds a non-zero time. It blocks a second install
     * registration, and parseCookies records visits only after it is set.
     */
    protected boolean appInstalled = false;

    /**
     * Caps browser error reports at errorLimit per activity instance. The counter is only ever
     * incremented here, so after 20 reports later errors are dropped.
     */
    protected int errorCount = 0;
    protected int errorLimit = 20;

    // Dialog messages for all locales!

    private String dialogMessage(String locale, String title) {
        // Common dialog message
        String fullMesage = getString(StringIds.externalVersionMessage, title);
        // Starts from the generic note and replaces it with the note for the locale codes listed
        // below. The checks are independent ifs, so any other code keeps the generic note.
        String note = getString(StringIds.externalNote);
        if (locale.equals("ru")) note = getString(StringIds.externalNoteRu);
        if (locale.equals("de")) note = getString(StringIds.externalNoteDe);
        if (locale.equals("pl")) note = getString(StringIds.externalNotePl);
        if (locale.equals("it")) note = getString(StringIds.externalNoteIt);
        if (locale.equals("es")) note = getString(StringIds.externalNoteEs);
        if (locale.equals("pt")) note = getString(StringIds.externalNotePt);
        if (locale.equals("fr")) note = getString(StringIds.externalNoteFr);
        if (locale.equals("vn")) note = getString(StringIds.externalNoteVn);
        if (locale.equals("id")) note = getString(StringIds.externalNoteId);
        // An empty note gives the bare message. Otherwise the note is appended after a blank line
        // inside asterisks, e.g. note "N" yields message + "\n\n*** N ***".
        return note.length() > 0 ? fullMesage + "\n\n*** " + note + " ***" : fullMesage;
    }

    @Override
    protected void initUI() {
        // The saved language's locale is applied before super.initUI, so the resources the base UI
        // loads resolve in the game language rather than the system one.
        if (debugEnabled)
            Log.d("WSK:OnlineGameActivity", "[ML] {initUI} Preparing locale...");
        applyLocale(currentLanguage);
        super.initUI();
    }

    @Override
    protected void parseCookies(boolean isLastUrl) {
        super.parseCookies(isLastUrl);   // Primary parsing cookies

        // Additional cookies parsing

        eventManager.addBaseParam("uid", getGameUserId());
        // The MyTracker custom user ID is language plus game user ID, refreshed on every cookie
        // parse so it follows account changes found in the cookies. A failure is logged and does
        // not stop the visit check below.
        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup user ID...");
            try {
                MyTracker.getTrackerParams().setCustomUserId(trackerUserId());
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup user ID!", e);
            }
        }

        // Without preferences, visit data can be neither restored nor saved, so visit tracking is
        // skipped.
        if (settingsPrefs == null) return;

        // The in-memory date is empty only before the first load, so preferences are read once per
        // activity instance.
        if (lastVisitDate.length() == 0) {
            lastVisitDate = settingsPrefs.getString("last_visit_date", "");
            lastVisitTime = settingsPrefs.getString("last_visit_time", "");
            lastVisitUser = settingsPrefs.getString("last_visit_user", "");
        }
        // Only requests to the game's own site count as visits; other pages leave the stored visit
        // untouched.
        if (!isInternalRequest(currentUrl, "{ParseCookies} (lastUrl)")) return;

        Calendar dateTime = Calendar.getInstance();
        long longTime = dateTime.getTimeInMillis();
        // Seconds since the epoch, stored as a string in last_visit_time.
        long unixTime = Math.round(longTime/ 1000);
        // Calendar.MONTH counts from 0, hence the +1. Zero padding keeps the string at eight
        // digits (YYYYMMDD), so a plain string comparison detects a new day.
        String currentDate = String.format("%04d%02d%02d", dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH)+1, dateTime.get(Calendar.DAY_OF_MONTH));

        // A visit is new when the day or the user differs from the stored one. The user ID must
        // also be non-empty and not "0", and the install must be registered. So the same user gets
        // at most one "visit" and login event per calendar day, while switching accounts on the
        // same day counts again.
        if ((!currentDate.equals(lastVisitDate) || !getGameUserId().equals(lastVisitUser)) && (!getGameUserId().equals("") && !getGameUserId().equals("0") && appInstalled)) {
            if (debugEnabled)
                Log.d("WSK:OnlineGameActivity", "New visit: " + currentDate + " = " + unixTime + " / " + longTime + " User=" + gameUid);
            // The in-memory values are updated first, so later cookie parses on the same day skip
            // this block even if saving to preferences fails.
            lastVisitDate = currentDate;
            lastVisitTime = String.valueOf(unixTime);
            lastVisitUser = getGameUserId();

            // Save latest visit date/time/user

            try {
                // The save failure is caught and logged; the visit and login events below are
                // still sent.
                SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
                settingsPrefsEdit.putString("last_visit_date", lastVisitDate);
                settingsPrefsEdit.putString("last_visit_time", lastVisitTime);
                settingsPrefsEdit.putString("last_visit_user", lastVisitUser);
                applyPreferences(settingsPrefsEdit);
            } catch (Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "Problem saving last date!", e);
            }

            // Classic visit

            eventManager.sendEvent(new TrackerEvent("visit"));

            // Visit as session start

            sendLoginEvent();
        }
    }

    @Override
    protected void handleSelfMessage(Message msg) {

        // Message 300 is posted 50 seconds after prepareOnCreate. registerInstall returns early
        // once installed, so this timer and the Play button can both trigger it safely.
        if (msg.what == 300) {
            registerInstall();	// Referrer param available or time expire
        }

        else if (msg.what == 500) {

            // Open page requested by deeplink

            int showPageCode = msg.arg1;

            // Opening a deeplink page needs a started activity, a finished referrer wait and a
            // ready browser. Until then the same page code is reposted every 500 ms, and the
            // activity finishing also causes a repost.
            if (!this.started || this.referrerWaitRunning || !this.browserReady || this.isFinishing()) {
                if (debugEnabled)
                    Log.v("WSK:OnlineGameActivity", "[MyTracker] Need to resend self-message for page: " + showPageCode);
                Message pageMsg = Message.obtain();
                pageMsg.what = 500;
                pageMsg.arg1 = showPageCode;
                handler.sendMessageDelayed(pageMsg, 500);
            } else {
                if (debugEnabled)
                    Log.v("WSK:OnlineGameActivity", "[MyTracker] Processing open deeplink-page: " + showPageCode);
                // Codes come from processDeeplink: 1 main and 7 game both press the main browser
                // button, 2 profile, 3 buy, 4 more games, 5 about, 6 actions. Any other code does
                // nothing.
                if ((showPageCode == 1) || (showPageCode == 7)) {		// Main or game page
                    this.showBrowser();
                    BrowserButtonClick((ImageButton)this.findViewById(ResIds.browserMainButton));
                }
                if (showPageCode == 2) {		// User page
                    this.showBrowser();
                    BrowserButtonClick((ImageButton)this.findViewById(ResIds.browserProfileButton));
                }
                if (showPageCode == 3) {		// Buy page
                    this.showBrowser();
                    this.startWalletPurchase();
                }
                if (showPageCode == 4) {		// More page
                    this.showMainMenu();
                    this.mainMenuMoreClick(null);
                }
                if (showPageCode == 5) {		// About page
                    this.showMainMenu();
                    this.showAbout(false);
                }
                if (showPageCode == 6) {		// Actions page
                    this.openActionsPage();
                }
            }
        }

        else super.handleSelfMessage(msg);	// Standart processing
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPurchaseDone(Bundle productData, String signedData, String signature) {
        // Base purchase handling runs first; everything below only reports the completed purchase.
        super.onPurchaseDone(productData, signedData, signature);

        // Additional purchase processing

        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Sending purchase event...");

        // Send details to event manager

        TrackerEvent evt = new TrackerEvent("purchase");
        String paramValue;
        String paramName;
        // Stays "unknown" when productData is null or has no "productId" key, giving the custom
        // event name "purchase_unknown".
        String productId = "unknown";

        if (productData != null) {
            Set<String> paramSet = productData.keySet();
            // Each bundle key becomes a "purchase_" param, except the large SKU details JSON. E.g.
            // key "productId" with value "gold100" adds purchase_productId=gold100 and sets
            // productId to "gold100".
            for (String key : paramSet) {
                if (key.equals("json_sku_details"))		// Ignoring large sku-details
                    continue;
                paramName = "purchase_" + key;
                paramValue = ValsarexOnlineGameActivity.getBundleString(productData, key);
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Purchase param: " + paramName + "=" + paramValue);
                evt.putParam(paramName, paramValue);
                if (key.equals("productId")) productId = paramValue;
            }
        }

        // Attribution applies only within an hour of the deeplink. E.g. deeplinkTime 1000 and a
        // purchase at 4000 adds dl_page and dl_interval=3000; a purchase at 4700 (interval 3700)
        // adds nothing.
        if ((deeplinkPage.length() > 0) && (deeplinkTime > 0) && ((NetworkHelper.getTimeSeconds()-deeplinkTime)<3600)) {
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Purchase deeplink page: " + deeplinkPage);
            evt.putParam("dl_page", deeplinkPage);
            evt.putParam("dl_interval", String.valueOf(NetworkHelper.getTimeSeconds()-deeplinkTime));
        }

        eventManager.sendEvent(evt);

        // Sending purchase event to Adjust

        String priceValue = ValsarexOnlineGameActivity.getBundleString(productData, "server_price");
        String orderId = ValsarexOnlineGameActivity.getBundleString(productData, "order_id");

        // An empty or unparsable "server_price" leaves the amount at 0. The Adjust revenue is then
        // 0, and the currency is always reported as "USD".
        double summa = 0;
        try {
            if (!priceValue.equals(""))
                summa = Double.parseDouble(priceValue);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem parsing price value!", e);
        }

        this.sendPurchaseEvent(summa, "USD", orderId);

        // MyTracker purchase event

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending purchase event...");
            try {
                // MyTracker needs both the SKU details and the signed purchase data as JSON. A
                // parse or tracker failure is caught and logged, and the separate custom event
                // below is still tried.
                String purchaseSkuDetails = productData.getString("json_sku_details", "");
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# purchaseSkuDetails = " + purchaseSkuDetails);
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# purchaseJson = " + signedData);
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# purchaseSignature = " + signature);
                MyTracker.trackPurchaseEvent(new JSONObject(purchaseSkuDetails), new JSONObject(signedData), signature);
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending purchase event!", e);
            }

            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending custom purchase event...");
            try {
                // The product ID becomes part of the event name, e.g. "purchase_gold100".
                String customEvent = "purchase_" + productId;
                MyTracker.trackEvent(customEvent);
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending custom purchase event!", e);
            }
        }
    }

    @Override
    public void onBrowserReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Processing browser error...");

        // Once errorLimit reports have been sent, further errors return here without building an
        // event.
        if (this.errorCount >= this.errorLimit) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Too much errors!");
            return;
        }

        this.errorCount++;

        TrackerEvent evt = new TrackerEvent("error");
        evt.putParam("error", "browser");
        // The running count is appended to the description, e.g. "net::ERR (#3)", so report order
        // is visible server-side.
        evt.putParam("description", description + " (#"+this.errorCount+")");
        evt.putParam("url", failingUrl);
        evt.putParam("error_code", String.valueOf(errorCode));
        evt.putParam("os_version", Build.VERSION.RELEASE);
        evt.putParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
        evt.putParam("brand", Build.BRAND);
        evt.putParam("model", Build.MODEL);

        String historyInfo = "";
        // Takes up to the 10 newest history entries, newest first, each followed by ";". E.g.
        // history [a, b, c] gives "c;b;a;". Without local history only the current URL is sent.
        if (this.localHistoryEnabled) {
            int count = 0;
            for (int i=this.localHistory.size()-1; i>=0; i--) {
                historyInfo += this.localHistory.get(i) + ";";
                count++;
                if (count >= 10) break;
            }
        } else historyInfo = this.currentUrl;
        evt.putParam("history", historyInfo);

        eventManager.sendEvent(evt);
    }

    @Override
    public void prepareOnCreate() {
        // The base class sets the version, guid and other values read below, so super must run
        // first.
        super.prepareOnCreate();    // Basic variables

        eventManager.addBaseParam("platform", "android");
        eventManager.addBaseParam("version", versionName);
        // Base params are added once here and, through EventManager, go with later events.
        // Language, system language and country are sent in upper case.
        eventManager.addBaseParam("lang", currentLanguage.toUpperCase());
        eventManager.addBaseParam("slang", systemLanguage.toUpperCase());
        eventManager.addBaseParam("country", systemCountry.toUpperCase());
        eventManager.addBaseParam("app", this.getPackageName());
        eventManager.addBaseParam("guid", guid);
        eventManager.addBaseParam("uid", getGameUserId());
        eventManager.addBaseParam("debug", debugEnabled ? "1" : "0");

        // Install time (if this is first run)

        long installTime = settingsPrefs.getLong("app_install_registered", 0);
        // A stored install time means registration already happened. Otherwise the current time
        // stands in as itime until registerInstall stores the real one and replaces the param.
        if (installTime > 0) appInstalled = true;

        if (installTime==0) installTime = NetworkHelper.getTimeSeconds();	// Current time in seconds

        eventManager.addBaseParam("itime", String.valueOf(installTime));

        // Registration time

        registrationTime = settingsPrefs.getLong("app_user_register", 0);
        trainingTime = settingsPrefs.getLong("app_user_training", 0);
        // rtime and ttime are added only once recorded; registerUser and recordTraining add them
        // later when they happen.
        if (registrationTime > 0)
            eventManager.addBaseParam("rtime", String.valueOf(registrationTime));
        if (trainingTime > 0)
            eventManager.addBaseParam("ttime", String.valueOf(trainingTime));

        // Referral channel (additional parameters needed to post in eventManager)

        eventManager.addBaseParam("referrer_source", referrerSource);
        // Referrer params reflect whatever the base class restored. applyReferrer and the feedback
        // reset replace them once attribution is decided.
        eventManager.addBaseParam("referrer_channel", getReferrerChannel());
        eventManager.addBaseParam("referrer_extra", referrerExtra);
        eventManager.addBaseParam("referrer_url", referrerUrl);
        eventManager.addBaseParam("referrer_friend", referrerFriend);
        eventManager.addBaseParam("referrer_method", referrerMethod);

        // Advertising Identifier (if exists from prefs)

        if (advertisingId.length() == 0) {
            // The stored ad ID is used only while the in-memory advertisingId is still empty;
            // setAdvertisingId later replaces the param and the stored value.
            String adId = settingsPrefs.getString("ad_id", "");
            eventManager.addBaseParam("adid", adId);
        }

        // Start sending trackers' data (after all)

        if (eventManager.events.size() > 0) eventManager.startWorker();

        // Start timer for install event

        handler.sendEmptyMessageDelayed(300, 50000);

        // Push registration

        if (notifyEnabled && !getPushManager().tags.equals(currentLanguage.toUpperCase()) && !getPushManager().tags.equals("TEST")) {
            // The push subscription is renewed when its tag differs from the upper-cased game
            // language, unless the tag is "TEST"; this keeps pushes in the chosen language.
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Updating push-subscription for current language: " + currentLanguage.toUpperCase());
            getPushManager().requestStatus(1, currentLanguage.toUpperCase());
        }

        // MyTracker custom param

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Preparing custom parametes...");
            try {
                // MyTracker gets the same user ID and language as the event manager. A failure is
                // logged and does not stop deeplink handling below.
                MyTrackerParams trackerParams = MyTracker.getTrackerParams();
                trackerParams.setCustomUserId(trackerUserId());
                trackerParams.setLang(currentLanguage.toUpperCase());
            } catch (Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem preparing custom parametes!", e);
            }
        }

        // Runs after all base params are set, so the "deeplink" event from a launch intent carries
        // them. Any exception is logged rather than stopping activity creation.
        String deepLink = null;
        try {
            deepLink = handleDeeplinkIntent(this.getIntent());
            if (deepLink != null)
                processDeeplink(deepLink, "onCreate");
        } catch(Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "[ML] Problem processing with deeplink!", e);
        }
    }

    @Override
    protected String encodeExtra(String extra) {
        // Appends "|language|timestamp" to the purchase extra. The timestamp is the four-digit
        // year, then two-digit month, day, hour, minute and second, followed by getTimezoneOffset
        // in minutes, unpadded. E.g. a device at UTC+3 ends with "-180", since that offset is
        // negative east of UTC.
        String addon = extra;
        addon += "|" + currentLanguage;

        Date date = new Date();
        addon += "|" + String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d%d", date.getYear()+1900,date.getMonth()+1,date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds(),date.getTimezoneOffset());
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML]{preparePurchaseExtra} Updated extra: " + addon);

        return addon;
    }

    @Override
    protected void showLanguageDialog() {
        // Dialog 301 is the language picker built in onCreateDialog.
        showDialog(301);
    }

    @Override
    protected String buildSupportText() {
        // Base support text followed by the current game language line.
        String devInfo = "";
        devInfo += super.buildSupportText();
        devInfo += "Lang: " + currentLanguage + "\n";
        return devInfo;
    }

    @Override
    protected void scheduleStartPage() {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] {openStartUrl}");
        // The external-version offer is checked before the base class schedules the start page; it
        // shows only while externalOfferPending is set.
        offerExternalVersion();
        super.scheduleStartPage();
    }

    @Override
    protected void prepareGameParams() {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "{ValsarexOnlineGameWithBillingMLActivity.prepareGameParams} lang=" + currentLanguage);

        // Each language keeps its own session, login and UID preference keys, e.g.
        // "game_session_lang_de". They are assigned before super.prepareGameParams() runs, so a
        // language switch starts a separate game account state.
        sessionPrefKey = "game_session_lang_" + currentLanguage;
        loginPrefKey = "game_login_lang_" + currentLanguage;
        uidPrefKey = "game_uid_lang_" + currentLanguage;

        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Game key: session=" + sessionPrefKey);
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Game key: login=" + loginPrefKey);
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Game key: uid=" + uidPrefKey);

        super.prepareGameParams();
    }

    @Override
    public void addIntentFilters(final IntentFilter filter) {
        // These four extra actions are handled in onLocalMessage; the base class filters are kept.
        super.addIntentFilters(filter);
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Adding intent filter: ADJUST_ATTRIBUTION");
        filter.addAction("ADJUST_ATTRIBUTION");

        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Adding intent filter: EVENT_MANAGER_FEEDBACK");
        filter.addAction("EVENT_MANAGER_FEEDBACK");

        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Adding intent filter: INSTALL_RECEIVER");
        filter.addAction("INSTALL_RECEIVER");

        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Adding intent filter: MYTRACKER_ATTRIBUTION");
        filter.addAction("MYTRACKER_ATTRIBUTION");
    }

    @Override
    protected void setAdvertisingId(String id) {
        // The ID is stored under "ad_id" so the next prepareOnCreate can send it before the ID is
        // fetched again.
        super.setAdvertisingId(id);

        eventManager.addBaseParam("adid", this.advertisingId);
        try {
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putString("ad_id", this.advertisingId);
            applyPreferences(settingsPrefsEdit);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem saving advertising id!", e);
        }
    }

    @Override
    protected void initSettings() {
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] processBasePrepare");

        this.appRegistrationEnabled = false;	// We have own mechanism to handle application instalation

        String[] srcLocales;
        String[] trgLocales;
        String[] localeArr;
        // inetLocaleParams maps a system language to the game locale to use instead.
        // extLocaleParams maps an external locale to its package.
        final Bundle inetLocaleParams = new Bundle();
        final Bundle extLocaleParams = new Bundle();

        // Take game user ID from JS events

        userIdFromJs = (getString(StringIds.useJsUserId).equals("1"));

        // Use uppercase language key

        uppercaseGameLanguage = (getString(StringIds.uppercaseLanguage).equals("1"));

        // System language

        Locale locale = Resources.getSystem().getConfiguration().locale;
        // With no system locale both values become empty, and the lookup below falls through to
        // the default language.
        systemLanguage = (locale == null) ? "" : locale.getLanguage().toLowerCase();
        systemCountry = (locale == null) ? "" : locale.getCountry().toUpperCase();

        // Locale aliases for languages (when exact language not exist, but small variation)

        String localeAlias = getString(StringIds.localeAliases);
        // Aliases are "src:trg" pairs separated by "|". E.g. "xx:yy|zz:yy" makes both xx and zz
        // look up yy; an entry without exactly one ":" is skipped.
        localeArr = localeAlias.split("\\|");
        String bindLocaleSrc;
        String bindLocaleTrg;
        for (String localeEntry : localeArr) {
            String[] localeValue = localeEntry.split(":");
            if (localeValue.length == 2) {
                bindLocaleSrc = localeValue[0];
                bindLocaleTrg = localeValue[1];
                inetLocaleParams.putString(bindLocaleSrc, bindLocaleTrg);
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] Locale alias: " + bindLocaleSrc + " -> " + bindLocaleTrg);
            }
        }

        // Populate languages (from define params)

        srcLocales = getString(StringIds.supportedLocales).split("\\|");	// All supported locales in game
        trgLocales = getString(StringIds.localeNames).split("\\|");	// Locale names (corresponds to locales from above)
        localeArr = getString(StringIds.existingLanguages).split("\\|");	// Existing (in resources) laguages
        // Each locale that exists in resources is located by its position in supportedLocales, and
        // its title is taken from the same index in localeNames. E.g. supported "en|de", names
        // "English|Deutsch" and existing "de" give the entry ("de", "", "Deutsch", ""). A missing
        // name becomes "?", and an unknown locale is skipped.
        for (String currentLocale : localeArr) {
            int localeTitleIndex = -1;
            for (int i=0; i<srcLocales.length; i++) {
                if (srcLocales[i].equals(currentLocale)) {
                    localeTitleIndex = i;
                    break;
                }
            }
            if (localeTitleIndex < 0) {
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Locale [" + currentLocale + "] unknown!");
            } else {
                String localeValue;
                if (localeTitleIndex<trgLocales.length) localeValue = trgLocales[localeTitleIndex]; else localeValue = "?";
                this.languages.add(new LocaleEntry(currentLocale, "", localeValue, ""));
            }
        }

        // Suitable external package for locales

        localeArr = getString(StringIds.externalLocales).split("\\|");		// External packages for locales
        // External entries are "locale:package" pairs. They are added to the same list with the
        // package and a "-" marker, so one code can appear twice: once built-in and once as an
        // external app.
        for (String currentLocale : localeArr) {
            String[] externalInfo = currentLocale.split(":");
            if (externalInfo.length == 2) {
                String externalLocale = externalInfo[0];
                String externalPackage = externalInfo[1];
                int localeTitleIndex = -1;
                for (int i=0; i<srcLocales.length; i++) {
                    if (srcLocales[i].equals(externalLocale)) {
                        localeTitleIndex = i;
                        break;
                    }
                }
                if (localeTitleIndex < 0) {
                    if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: External locale [" + externalLocale + "] unknown!");
                } else {
                    String localeValue;
                    if (localeTitleIndex<trgLocales.length) localeValue = trgLocales[localeTitleIndex]; else localeValue = "?";
                    this.languages.add(new LocaleEntry(externalLocale, externalPackage, localeValue, "-"));
                    extLocaleParams.putString(externalLocale, externalPackage);
                    if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] External locale supported: [" + externalLocale + "] " + externalPackage);
                }
            }
        }

        // Current language

        String defaultLocale = getString(StringIds.defaultLocale);		// Default locale to play (when not suitable/unknown)
        // The chosen language persists under "lang"; an empty value means none has been chosen
        // yet.
        currentLanguage = settingsPrefs.getString("lang", "");
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Current language version: " + currentLanguage + " / Default language: " + defaultLocale);
        if (currentLanguage.equals("")) {
            gameSessionId = settingsPrefs.getString(sessionPrefKey, "");
            gameLogin = settingsPrefs.getString(loginPrefKey, "");
            gameUid = settingsPrefs.getString(uidPrefKey, "");
            // No saved language, but session, login or UID values exist under the keys set before
            // this point. That is treated as an existing player, who is kept on the default locale
            // rather than switched to the system language.
            if (!gameSessionId.equals("") || !gameLogin.equals("") || !gameUid.equals("")) {
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Old game detected - using default language!");
                saveLanguage(defaultLocale);
            }
        }

        // Select suitable locale from system

        if (currentLanguage.equals("")) {
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Preparing suitable language version...");

            // Trying to locate system language

            String findLanguage = null;
            String lookupLanguage = "";

            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "[ML] System language: " + systemLanguage);

            // The system language is mapped through the alias table before matching, e.g. alias
            // "xx:yy" makes system language xx pick game locale yy.
            lookupLanguage = systemLanguage;

            String aliasLanguage = inetLocaleParams.getString(lookupLanguage);
            if (aliasLanguage != null) {
                lookupLanguage = aliasLanguage;
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Using alias language: " + lookupLanguage);
            }

            // Every entry is scanned. A match with a package only arms the external offer and
            // continues, while a built-in match sets findLanguage, and a later built-in match
            // replaces an earlier one. If a code has both kinds, the built-in language is chosen
            // and the offer still shows.
            for (LocaleEntry currentLocale : this.languages) {
                if (lookupLanguage.equals(currentLocale.code)) {
                    if (currentLocale.packageName.length() > 0) {
                        // External package for suitable locale (usually has own version of application with unique package name)
                        this.externalLanguage = currentLocale.code;
                        this.externalPackage = currentLocale.packageName;
                        this.externalTitle = currentLocale.title;
                        this.externalOfferPending = true;
                        if (debugEnabled)
                            Log.i("WSK:OnlineGameActivity", "[ML] Suitable external locale: ["+this.externalLanguage+"] " + this.externalPackage);
                        continue;
                    }
                    findLanguage = currentLocale.code;
                }
            }

            // Neither a built-in match nor any match at all falls back to the default locale.
            if (findLanguage == null) {
                if (debugEnabled)
                    Log.i("WSK:OnlineGameActivity", "[ML] Using default language: " + defaultLocale);
                findLanguage = defaultLocale;
            }

            // saveLanguage stores the choice and recomputes the per-language preference keys
            // before anything reads them.
            saveLanguage(findLanguage);
        }

        // Apply current locale

        applyLocale(currentLanguage);

        // Preparing game params

        prepareGameParams();

        // Preparing trackers

        referralSources = new ArrayList<TrackerConfig>();

        // The event manager is created only after the language is final, so later code always sees
        // the chosen language. Its tracker URL, app ID and the unscrambled third resource come
        // from strings.
        eventManager = new EventManager(this);

        eventManager.init(getString(StringIds.trackerUrl), getString(StringIds.trackerAppId), app.billing.PurchaseActivity.unscrambleString(getString(StringIds.trackerSecret)));

        adjustTokens = new Bundle();
        // Token entries are split on ";" rather than the "|" used by the lists above. E.g.
        // "level5:T5;reg:TR" maps level5 to T5 and reg to TR; malformed entries are skipped.
        localeArr = getString(StringIds.adjustEventTokens).split(";");
        for (String adjustEvent : localeArr) {
            String adjustEventParts[] = adjustEvent.split(":");
            if (adjustEventParts.length == 2) {
                String eventType = adjustEventParts[0];
                String eventToken = adjustEventParts[1];
                adjustTokens.putString(eventType, eventToken);
                if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Adjust event token: " + eventType + " -> " + eventToken);
            }
        }

        // Last level in game (tracking levels transitions)

        lastLevel = settingsPrefs.getInt("last_level", 0);
        // The restored maximum keeps a level already reached in a past session from being reported
        // again.
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Last level on start: " + lastLevel);
    }

    // JavaScript events processing: user settings (external user ID, level)

    @Override
    public void processJsAction(String command, Bundle params) {
        // The base class handles the action first; these branches only add tracking.
        super.processJsAction(command, params);

        if (command.equals("user")) {
            // The level defaults through the bundle helper. The user value defaults to "0", which
            // getGameUserId also treats as no user.
            int level = ValsarexOnlineGameActivity.getBundleInt(params, "level");
            this.jsUserId = ValsarexOnlineGameActivity.getBundleStringOr(params, "user", "0");

            // Only in JS-user-ID mode does a "user" action change the identity, so uid and the
            // MyTracker ID are refreshed right away.
            if (this.userIdFromJs) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] Updating user ID from js event: " + this.jsUserId);
                eventManager.addBaseParam("uid", getGameUserId());
                if (GlobalApplication.isMyTrackerAllowed()) {
                    if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup user ID...");
                    try {
                        MyTracker.getTrackerParams().setCustomUserId(trackerUserId());
                    } catch(Exception e) {
                        AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup user ID!", e);
                    }
                }
            }

            // The level base param follows the latest reported value even when it is lower than
            // lastLevel.
            eventManager.addBaseParam("level", String.valueOf(level));

            // Level events fire only on a strict increase. E.g. lastLevel 4 and level 6 saves 6
            // and sends one level6 event (level 5 is never sent); a later level 5 sends nothing.
            if (level > lastLevel) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] Level up: " + level);
                lastLevel = level;
                try {
                    SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
                    settingsPrefsEdit.putInt("last_level", level);
                    applyPreferences(settingsPrefsEdit);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "Problem saving level value!", e);
                }
                sendLevelEvent(level);
            }
        }

        // The flag is consumed in processPageFinished for the page being loaded.
        if (command.equals("start")) {		// Detect start game page now loaded
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML] Start page detected!");
            startPageSeen = true;
        }

        if (command.equals("training")) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: training");
            // recordTraining and registerUser each record only the first occurrence and ignore
            // repeats.
            recordTraining();
        }

        if (command.equals("register")) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: register");
            registerUser();
        }
    }

    @Override
    protected void onLocalMessage(Context context, Intent intent) {
        super.onLocalMessage(context, intent);

        // The "feedback" extra lists param names separated by commas. Their bundle values are
        // saved as one JSON object under "feedback", replacing the previous one. E.g. "a,b" with
        // a=1 and b=2 stores {"a":"1","b":"2"}.
        if ((intent != null)&&(intent.getAction().equals("EVENT_MANAGER_FEEDBACK"))) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Processing event manager feedback...");

            Bundle bundle = intent.getExtras();

            String event = ValsarexOnlineGameActivity.getBundleString(bundle, "event");
            String dataDef = ValsarexOnlineGameActivity.getBundleString(bundle, "feedback");

            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Feedback: [" + event + "] > " + dataDef);

            // We have some feedback params
            try {
                JSONObject json = new JSONObject();
                String[] paramNames = dataDef.split(",");
                for (String currentParam : paramNames) {
                    json.put(currentParam, ValsarexOnlineGameActivity.getBundleString(bundle, currentParam));
                }
                String data = json.toString();

                // Saving feedback data
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Saving feedback: " + data);
                SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
                settingsPrefsEdit.putString("feedback", data);
                applyPreferences(settingsPrefsEdit);
            } catch (Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML] Problem saving feedback params!", e);
            }

            // Processing feedback

            String process = ValsarexOnlineGameActivity.getBundleString(bundle, "process");
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Process: [" + process + "]");

            // A "reset" replaces channel, extra, URL, source and method with server values,
            // persists them and updates the base params. referrer_friend is left as it was.
            if (process.equals("reset")) {
                referrerChannel = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer_channel");
                referrerExtra = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer_extra");
                referrerUrl = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer_url");
                referrerSource = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer_source");
                referrerMethod = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer_method");

                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_channel=" + referrerChannel);
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_extra=" + referrerExtra);
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_url=" + referrerUrl);
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_source=" + referrerSource);

                try {
                    SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
                    settingsPrefsEdit.putString("referrer_channel", referrerChannel);		// Въодим значения в preferences,
                    settingsPrefsEdit.putString("referrer_extra", referrerExtra);
                    settingsPrefsEdit.putString("referrer_url", referrerUrl);
                    settingsPrefsEdit.putString("referrer_source", referrerSource);
                    settingsPrefsEdit.putString("referrer_method", referrerMethod);
                    applyPreferences(settingsPrefsEdit);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "[ML] Problem saving referrer params!", e);
                }

                eventManager.addBaseParam("referrer_channel", getReferrerChannel());
                eventManager.addBaseParam("referrer_extra", referrerExtra);
                eventManager.addBaseParam("referrer_url", referrerUrl);
                eventManager.addBaseParam("referrer_source", referrerSource);
                eventManager.addBaseParam("referrer_method", referrerMethod);
            }

            // An unparsable limit is logged and 0 is passed on. Without the extra, the limit is
            // left unchanged.
            String rate_requests_limit = ValsarexOnlineGameActivity.getBundleString(bundle, "rate_requests_limit");
            if (rate_requests_limit.length() > 0) {
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Rate requests limit: " + rate_requests_limit);
                int requestsLimit = 0;
                try {
                    requestsLimit = Integer.parseInt(rate_requests_limit);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "Can't parse {rate_requests_limit_value} value!", e);
                }
                setRateRequestsLimit(requestsLimit);
            };

            // Returning here keeps one broadcast from being tested against the other actions.
            return;
        }

        // Adjust attribution arrives as a bundle. "{NULL}" placeholders are turned into empty
        // strings before any checks.
        if ((intent != null)&&(intent.getAction().equals("ADJUST_ATTRIBUTION"))) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Processing Adjust attribution...");

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            String adjustNetwork = ValsarexOnlineGameActivity.getBundleString(bundle, "network");
            String adjustCampaign = ValsarexOnlineGameActivity.getBundleString(bundle, "campaign");
            String adjustCreative = ValsarexOnlineGameActivity.getBundleString(bundle, "creative");
            String adjustAdgroup = ValsarexOnlineGameActivity.getBundleString(bundle, "adgroup");

            if (adjustCampaign.equals("{NULL}")) adjustCampaign = "";
            if (adjustCreative.equals("{NULL}")) adjustCreative = "";
            if (adjustAdgroup.equals("{NULL}")) adjustAdgroup = "";
            if (adjustNetwork.equals("{NULL}")) adjustNetwork = "";

            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Values: "+adjustCampaign + " / " + adjustCreative + " / " + adjustAdgroup + " / " + adjustNetwork);

            boolean ignore = false;
            // A channel that is already final is not replaced, but the attribution is still
            // reported below, marked IGNORED.
            if (referrerChannel.length() > 0) {
                if (debugEnabled)
                    Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Adjust attribution...");
                ignore = true;
            }

            // Only one Adjust candidate is kept per instance. A repeat is still reported below,
            // marked EXISTS.
            boolean exists = false;
            for (TrackerConfig currentSource : this.referralSources) {
                if (currentSource.source == 2) {
                    if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Adjust referrer data alredy defined!");
                    exists = true;
                }
            }

            boolean fix = false;
            // A campaign must be a number of 1 to 6 digits without a leading zero. Otherwise it is
            // moved into the network label and the default channel is used. E.g. network "" with
            // campaign "promoA" becomes network "-.promoA" and the default campaign; "0123" is
            // moved the same way, while "12345" stays.
            if (!adjustCampaign.equals("") && !adjustCampaign.matches("[1-9][0-9]{0,5}")) {
                if (debugEnabled)
                    Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Need to fix Adjust channel!");
                if (adjustNetwork.equals("")) adjustNetwork = "-";
                adjustNetwork += "." + adjustCampaign;
                adjustCampaign = getString(StringIds.defaultChannel);
                fix = true;
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Fixed values: " + adjustCampaign + " / " + adjustCreative + " / " + adjustAdgroup + " / " + adjustNetwork);
            }

            // applyReferrer(false) finalizes only when both sources are present. Otherwise the
            // waiting period ending (processReferrerParams) or registerInstall forces it later.
            if ((!ignore) && (!exists)) {
                TrackerConfig trackerData = new TrackerConfig(2);
                trackerData.channel = adjustCampaign;
                trackerData.extra = adjustCreative;
                trackerData.url = adjustAdgroup;
                trackerData.sourceLabel = adjustNetwork;
                this.referralSources.add(trackerData);

                applyReferrer(false);
            }

            // Sending adjust as custom event
            String attr = "";
            // Every Adjust broadcast is reported as "key=value" pairs joined by ";" with flags
            // appended, e.g. "network=x;campaign=12;IGNORED;WAIT=true". Pair order follows the
            // bundle's key set.
            TrackerEvent evt = new TrackerEvent("adjust");
            Set<String> paramSet = bundle.keySet();
            for (String key : paramSet) {
                if (attr.length() > 0)
                    attr += ";";
                attr += key + "=" + ValsarexOnlineGameActivity.getBundleString(bundle, key);
            }
            if (ignore)
                attr += ";IGNORED";
            if (exists)
                attr += ";EXISTS";
            if (fix)
                attr += ";FIXED";

            attr += ";WAIT=" + referrerWaitRunning;

            evt.putParam("adjust", attr);
            if (debugEnabled) Log.i("WSK:OnlineGameActivity", "# Adjust: " + attr);
            eventManager.sendEvent(evt);

            return;
        }

        if ((intent != null)&&(intent.getAction().equals("INSTALL_RECEIVER"))) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] Processing install receiver message...");

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            // These locals shadow the referrer fields; the fields change only through
            // applyReferrer.
            String referrerChannel = ValsarexOnlineGameActivity.getBundleString(bundle, "channel");
            String referrerExtra = ValsarexOnlineGameActivity.getBundleString(bundle, "extra");
            String referrerUrl = ValsarexOnlineGameActivity.getBundleString(bundle, "url");
            String referrerFriend = ValsarexOnlineGameActivity.getBundleString(bundle, "friend");
            String referrerSource = ValsarexOnlineGameActivity.getBundleString(bundle, "source");
            String referrerData = ValsarexOnlineGameActivity.getBundleString(bundle, "referrer");

            if (debugEnabled)
                Log.d("WSK:OnlineGameActivity", "[ML] Values: " + referrerChannel + " / " + referrerExtra + " / " + referrerUrl + " / " + referrerFriend + " / " + referrerSource);

            // Unlike the Adjust branch, a late install referrer is dropped without sending an
            // event.
            if (this.referrerChannel.length() > 0) {
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Google attribution...");
                return;
            }

            boolean exists = false;
            for (TrackerConfig currentSource : this.referralSources) {
                if (currentSource.source == 1) {
                    exists = true;
                }
            }

            if (exists) {
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Google referrer data alredy defined!");
                return;
            }

            // The install referrer becomes source 1. applyReferrer lets it override an accepted
            // Adjust source.
            TrackerConfig trackerData = new TrackerConfig(1);
            trackerData.channel = referrerChannel;
            trackerData.extra = referrerExtra;
            trackerData.url = referrerUrl;
            trackerData.friend = referrerFriend;
            trackerData.sourceLabel = referrerSource;
            this.referralSources.add(trackerData);

            installReferrer = referrerData;

            applyReferrer(false);

            return;
        }

        // MyTracker attribution only carries a deeplink; it goes through the same page routing as
        // intents.
        if ((intent != null)&&(intent.getAction().equals("MYTRACKER_ATTRIBUTION"))) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML][MyTracker] Processing MyTracker attribution...");

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            // getBundleString gives "" for a missing deeplink, never null.
            String deepLink = ValsarexOnlineGameActivity.getBundleString(bundle, "deeplink");
            if (deepLink.length() > 0)
                processDeeplink(deepLink, "attribution");

            return;
        }
    }
	
	/* Generate user ID for tracker system.
	 * Should have possibility to unique identify user all times!
	 * Now using language + user ID. */

    public String trackerUserId() {
        // Language plus game user ID, e.g. "de" and "12345" give "de12345". The prefix separates
        // the per-language accounts, and a missing user gives "de0" in JS mode.
        String trackerUserId = currentLanguage + getGameUserId();
        if (debugEnabled) Log.d("WSK:OnlineGameActivity",  "[MyTracker] User ID: " + trackerUserId);
        return trackerUserId;
    }

    @Override
    protected void processPageFinished() {
        super.processPageFinished();

        // Start page detection

        if (startPageSeen) {
            // The flag belongs to the page that just finished and is cleared so the next page
            // starts without it.
            processStartPage(true);
        } else {
            processStartPage(false);
        }
        startPageSeen = false;

        // Detect change user ID

        String userId = getGameUserId();
        // The save runs only when the user ID differs from the one at the last page load,
        // including the first page after start.
        if (!userId.equals(currentUserId)) {
            if (debugEnabled)
                Log.w("WSK:OnlineGameActivity", "{processPageFinished} User ID changed: " + currentUserId + " => " + userId);
            currentUserId = userId;

            String projectId = getString(net.valsarex.onlinegame.GameStrings.projectId);
            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current project: " + projectId);

            String sessionId = "";
            // ";" is appended so a pattern expecting a terminator also matches the last cookie.
            // Every match is read and the last one wins, taking group 1 of sessionIdPattern.
            String cookie = cookieManager.getCookie(internalUrl) + ";";
            Pattern sessionPat = Pattern.compile(sessionIdPattern);
            Matcher sessionMat = sessionPat.matcher(cookie);
            while (sessionMat.find()) {
                sessionId = sessionMat.group(1);
            }

            // In this mode the user ID replaces any session ID found in the cookie.
            if (useUserIdAsSession)
                sessionId = getGameUserId();

            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current session: " + sessionId);

            // Saved as current_uid, current_pid, current_sid and current_xid. A failure is logged
            // and currentUserId keeps the new value, so the save is not retried until the ID
            // changes again.
            try {
                SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
                settingsPrefsEdit.putString("current_uid", currentUserId);
                settingsPrefsEdit.putString("current_pid", projectId);
                settingsPrefsEdit.putString("current_sid", sessionId);
                settingsPrefsEdit.putString("current_xid", valsarexSecret);
                applyPreferences(settingsPrefsEdit);
            } catch (Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "{processPageFinished} Problem saving current game parameters!", e);
            }
        }
    }

    public String handleDeeplinkIntent(Intent intent) {

        // A null intent, or one without a data URI, yields null; callers then skip
        // processDeeplink.
        if (intent == null) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Intent undefined!");
            return null;
        }

        // MyTracker library is enabled for current locale

        if (GlobalApplication.isMyTrackerAllowed()) {
            // When MyTracker is allowed it interprets the intent and its result is returned as is;
            // the manual reading below runs only when it is off.
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] {handleDeeplinkIntent} Using tracker method...");
            return MyTracker.handleDeeplink(intent);
        }

        // MyTracker library disabled here!
        // Trying to read manually...

        // Getting action first

        String action = intent.getAction();
        if (debugEnabled)
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Action: " + action);

        // Getting URI (if any)

        Uri url = intent.getData();
        // Without MyTracker the deeplink is simply the intent's data URI as text; extras are only
        // logged.
        if (url == null) {
            if (debugEnabled)
                Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} App link data (URI) undefined!");
            return null;
        }

        String deepLink = url.toString();

        if (debugEnabled)
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} URI: " + deepLink);

        // Next check for extras (just to know!)

        Bundle extras = intent.getExtras();
        if ((extras != null) && (debugEnabled))
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Extras: " + extras.toString());

        return deepLink;
    }

    // Offer external package for suitable language (once)
    protected void offerExternalVersion() {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] {offerExternalVersion}");
        // The flag is cleared before the dialog is shown, so the later call from
        // processReferrerParams or scheduleStartPage does not show it again.
        if (externalOfferPending) {
            if (debugEnabled)
                Log.d("WSK:OnlineGameActivity", "[ML] suitableExternalPackage=" + externalPackage);
            externalOfferPending = false;
            this.showDialog(302);
        } else {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[ML] No external verision to offer");
        }
    }

    @Override
    public void onRateRecorded(Bundle rateParams) {
        if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[rate] {processRateEvent} Sending rate event!");
        // Only String values are sent. Bundle.getString gives null for other value types, and
        // those keys are skipped.
        if (rateParams == null) return;

        String paramName;
        String paramValue;
        TrackerEvent evt = new TrackerEvent("rate");
        Set<String> paramSet = rateParams.keySet();
        for (String key : paramSet) {
            paramName = key;
            paramValue = rateParams.getString(paramName);
            if (paramValue != null)
                evt.putParam(paramName, paramValue);
        }
        eventManager.sendEvent(evt);
    }

    protected void sendInstallEvent() {
        // Only MyTracker gets an install event here; the event manager's "install" is sent by
        // registerInstall.
        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending install event...");
            try {
                MyTracker.trackEvent("install");
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending install event!", e);
            }
        }
    }

    protected void sendLevelEvent(int level) {
        if (debugEnabled)
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: level=" + level);

        // E.g. level 7 looks up the Adjust token "level7". Adjust fires only for levels with a
        // non-empty token, while MyTracker gets every new level when allowed.
        String eventType = "level" + String.valueOf(level);

        if (GlobalApplication.isAdjustAllowed() && adjustTokens.containsKey(eventType)) {
            String event_token = adjustTokens.getString(eventType);
            if ((event_token != null) && (event_token.length() > 0)) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + event_token);

                try {
                    AdjustEvent adjustEvent = new AdjustEvent(event_token);
                    Adjust.trackEvent(adjustEvent);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
                }
            }
        }

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending level event...");
            try {
                MyTracker.trackLevelEvent(level, null);
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending level event!", e);
            }
        }
    }

    protected void sendPurchaseEvent(double summa, String currency, String orderId) {
        if (debugEnabled)
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: purchase (summa="+summa+"; currency="+currency+"; orderId="+orderId+")");

        String eventType = "purchase";

        // Adds the amount and currency to the Adjust event, and the order ID only when non-empty.
        if (GlobalApplication.isAdjustAllowed() && adjustTokens.containsKey(eventType)) {
            String event_token = adjustTokens.getString(eventType);
            if ((event_token != null) && (event_token.length() > 0)) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + event_token);

                try {
                    AdjustEvent adjustEvent = new AdjustEvent(event_token);
                    adjustEvent.setRevenue(summa, currency);
                    if ((orderId != null) && (orderId.length() > 0)) adjustEvent.setOrderId(orderId);
                    Adjust.trackEvent(adjustEvent);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
                }
            }
        }
    }

    protected void registerUser() {
        if (debugEnabled)
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: registration");

        // Registration is recorded once; the stored time survives restarts through
        // "app_user_register".
        if (registrationTime > 0) {
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Registration already recorded!");
            return;
        }

        registrationTime = NetworkHelper.getTimeSeconds();
        try {
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putLong("app_user_register", registrationTime);
            applyPreferences(settingsPrefsEdit);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem saving registration time!", e);
        }

        // rtime is added before the "reg" event is sent, so that event already carries it.
        eventManager.addBaseParam("rtime", String.valueOf(registrationTime));

        eventManager.sendEvent(new TrackerEvent("reg"));

        String eventType = "reg";
        // The same token rule as level events: an Adjust event only for a non-empty "reg" token.
        if (GlobalApplication.isAdjustAllowed() && adjustTokens.containsKey(eventType)) {
            String event_token = adjustTokens.getString(eventType);
            if ((event_token != null) && (event_token.length() > 0)) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + event_token);

                try {
                    AdjustEvent adjustEvent = new AdjustEvent(event_token);
                    Adjust.trackEvent(adjustEvent);
                } catch (Exception e) {
                    AppLog.logException("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
                }
            }
        }

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending registration event...");
            try {
                MyTracker.trackRegistrationEvent(trackerUserId());
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker registration event!", e);
            }
        }
    }

    @Override
    public void checkLanguages(boolean force) {
        // The language re-check is turned off: the override only logs and ignores force.
        if (debugEnabled)
            Log.i("WSK:OnlineGameActivity", "[ML] (DISABLED) Checking languages... again:" + force);
        return;
    }

    @Override
    public void processReferrerParams() {
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Processing referrer params after waiting...");

        // The referrer wait is over, so attribution is forced to a final value; the external offer
        // is then checked in case it is still pending.
        applyReferrer(true);
        offerExternalVersion();
    }

    protected void recordTraining() {
        // Training is recorded once; ttime goes out as a base param, then the "training" event is
        // sent.
        if (trainingTime > 0) {
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Training already recorded!");
            return;
        }

        trainingTime = NetworkHelper.getTimeSeconds();
        try {
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putLong("app_user_training", trainingTime);
            applyPreferences(settingsPrefsEdit);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem saving training time!", e);
        }

        eventManager.addBaseParam("ttime", String.valueOf(trainingTime));

        eventManager.sendEvent(new TrackerEvent("training"));

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending training event...");
            try {
                MyTracker.trackEvent("training");
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker training event!", e);
            }
        }
    }

    protected void sendLoginEvent() {
        // MyTracker login uses the same language-prefixed user ID as registration.
        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled)
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending login event...");
            try {
                MyTracker.trackLoginEvent(trackerUserId());
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending login event!", e);
            }
        }
    }

    // Open actions specific page (if exists) or show default purchase page
    public void openActionsPage() {
        String actionUrl = settingsPrefs.getString("current_action_url", "");
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "{openActionsPage} Action url: " + actionUrl);

        // With no stored action URL, the actions page falls back to the wallet purchase screen.
        if (actionUrl.equals("")) {
            this.showBrowser();
            this.startWalletPurchase();
            return;
        }

        // Links are prepared and the browser set to waiting before the action URL is opened and
        // shown.
        this.prepareLinks();
        setBrowserWaiting(true);
        openUrl(prepareUrl(actionUrl));
        this.showBrowser();
    }

    // Processing referrer data manually
    // Params: force (second stage)
    public void applyReferrer(boolean force) {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Processing current referrer data. Final: " + force);

        // Once a channel is set, later calls change nothing, so the first finalization is
        // permanent.
        if ((referrerChannel != null) && (referrerChannel.length() > 0)) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Referrer channel already defiled!");
            return;
        }

        // All here means "no channel defined from previous checks"

        if (!force && (this.referralSources.size() == 2)) {
            // Two entries means both sources have reported, since each adds at most one, so there
            // is nothing left to wait for.
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "All referrer data ready!");
            force = true;
        }

        // Without force and with fewer than two sources, attribution waits for more data.
        if (!force) {
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "No need to do final referrer define...");
            return;
        }

        // Preparing base config from several sources if needed

        int accepted = 0;
        // The referrer fields are cleared before the loop so that a source skipped by
        // hasValidChannel leaves nothing behind. If no source is accepted, the empty channel leads
        // into the defaults below.
        referrerChannel = "";
        referrerExtra = "";
        referrerUrl = "";
        referrerFriend = "";
        referrerSource = "";
        referrerMethod = "";

        // Sources are taken in list order, and each valid one overwrites the fields. An Adjust
        // source is skipped if another source was accepted before it. E.g. [Adjust, install] keeps
        // the install values, as does [install, Adjust], so a valid install referrer always wins.
        for (TrackerConfig currentSource : this.referralSources) {
            if (!currentSource.hasValidChannel()) {
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Ignoring referrer channel: "+currentSource.channel + " [" + currentSource.sourceName() + "]");
                continue;
            }
            if ((currentSource.source == 2)&&(accepted != 0)) {
                if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Ignoring Adjust because low priority!");
                continue;
            }
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Accepted channel: "+currentSource.channel + " [" + currentSource.sourceName() + "]");
            accepted = currentSource.source;
            referrerChannel = currentSource.channel;
            referrerExtra = currentSource.extra;
            referrerUrl = currentSource.url;
            referrerFriend = currentSource.friend;
            referrerSource = currentSource.sourceLabel;
            referrerMethod = currentSource.sourceName();
        }

        // Processing default parameters

        if (referrerChannel.length() == 0) {
            // With no valid source, the resource defaults are used and the method is recorded as
            // source 0.
            referrerChannel = getString(StringIds.defaultChannel);
            referrerExtra = getString(StringIds.defaultExtra);
            referrerUrl = getString(StringIds.defaultUrl);
            referrerFriend = "";
            referrerSource = "";
            referrerMethod = TrackerConfig.sourceNameOf(0);
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Using default channel!");
        }

        // Save referrer params in preferences

        try {
            // All six fields are persisted. A save failure is logged, and the in-memory values are
            // still used for the base params below.
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putString("referrer_channel", referrerChannel);
            settingsPrefsEdit.putString("referrer_extra", referrerExtra);
            settingsPrefsEdit.putString("referrer_url", referrerUrl);
            settingsPrefsEdit.putString("referrer_friend", referrerFriend);
            settingsPrefsEdit.putString("referrer_source", referrerSource);
            settingsPrefsEdit.putString("referrer_method", referrerMethod);
            applyPreferences(settingsPrefsEdit);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Can't save referrer params!", e);
        }

        // Base params are updated so every later event carries the final attribution.
        eventManager.addBaseParam("referrer_channel", getReferrerChannel());
        eventManager.addBaseParam("referrer_extra", referrerExtra);
        eventManager.addBaseParam("referrer_url", referrerUrl);
        eventManager.addBaseParam("referrer_friend", referrerFriend);
        eventManager.addBaseParam("referrer_source", referrerSource);
        eventManager.addBaseParam("referrer_method", referrerMethod);
    }

    public void processDeeplink(String deeplink, String source) {
        if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Processing deeplink: " + deeplink + " Source: " + source);
        if (deeplink == null) return;

        Uri deeplinkUri = Uri.parse(deeplink);
        // Only the "page" query parameter is used, e.g. "...?page=buy" gives page "buy" and later
        // code 3.
        String deeplinkPath = deeplinkUri.getQueryParameter("page");

        TrackerEvent evt = new TrackerEvent("deeplink");
        evt.putParam("deeplink", deeplink);
        evt.putParam("source", source);
        if (deeplinkPath != null)
            evt.putParam("page", deeplinkPath);
        eventManager.sendEvent(evt);

        // The page and time are recorded even for unknown page names, so purchases within an hour
        // still get dl_page.
        if (deeplinkPath != null) {
            deeplinkPage = deeplinkPath;
            deeplinkTime = NetworkHelper.getTimeSeconds();

            // Page names map to handler codes 1–7; unknown names stay 0 and open nothing.
            int showPageCode = 0;
            if (deeplinkPath.equals("main")) showPageCode = 1;
            if (deeplinkPath.equals("profile")) showPageCode = 2;
            if (deeplinkPath.equals("buy")) showPageCode = 3;
            if (deeplinkPath.equals("action")) showPageCode = 6;
            if (deeplinkPath.equals("moregames")) showPageCode = 4;
            if (deeplinkPath.equals("about")) showPageCode = 5;
            if (deeplinkPath.equals("game")) showPageCode = 7;

            // Opening is deferred through message 500, which waits until the activity and browser
            // are ready.
            if (showPageCode != 0) {
                if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[MyTracker] Sending self-message for page: " + showPageCode);
                Message msg = Message.obtain();
                msg.what = 500;
                msg.arg1 = showPageCode;
                handler.sendMessageDelayed(msg, 500);
            }
        }
    }

    // Show more games page

    @Override
    public void mainMenuMoreClick(View v) {
        // Opening more games also sends a "moregames" event.
        super.mainMenuMoreClick(v);
        eventManager.sendEvent(new TrackerEvent("moregames"));
    }

    // Detect new application installed & run game

    @Override
    public void mainMenuPlayClick(View v) {
        super.mainMenuPlayClick(v);
        // Pressing Play also registers the install, in case the 50-second timer has not fired yet.
        registerInstall();
    }

    @Override
    public void mainMenuPreferencesClick(View v) {
        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Menu button: Preferences (overrided)");
        // Uses this app's own preferences screen instead of the base class one, with the same
        // request code.
        startActivityForResult(new Intent(this, PreferencesML.class), REQUEST_PREFERENCES);
    }

    protected void processStartPage(boolean status) {
        // Hook called after every page load with the start-page flag; here it only logs.
        if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML] {processStartPage} Start page=" + status);
    }

    protected void registerInstall() {
        // The in-memory flag and the stored time both stop a second registration.
        if (appInstalled) {
            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
            return;
        }
        if (settingsPrefs == null) return;

        long installTime = settingsPrefs.getLong("app_install_registered", 0);
        if (installTime > 0) {
            appInstalled = true;
            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
            return;
        }

        // appInstalled is set only after the save succeeds; if saving fails, the next trigger
        // tries again.
        installTime = NetworkHelper.getTimeSeconds();
        try {
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putLong("app_install_registered", installTime);
            applyPreferences(settingsPrefsEdit);
            appInstalled = true;
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem saving install time!", e);
        }

        // After a reinstall or data restore that is not the first run, the install time is stored
        // but no install event is sent.
        if (!firstRun) {
            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Skipping [install] event on next run (not first run)!");
            return;
        }

        // Attribution is forced here so the install event never goes out with an undecided
        // channel.
        if (referrerChannel.equals("")) {
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "WARNING: Referrer params stil undefined!");
            applyReferrer(true);
        }

        TrackerEvent evt = new TrackerEvent("install");
        evt.putParam("version_code", String.valueOf(this.versionCode));
        evt.putParam("version_extra", this.versionExtra);
        evt.putParam("os_version", Build.VERSION.RELEASE);
        evt.putParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
        evt.putParam("brand", Build.BRAND);
        evt.putParam("model", Build.MODEL);
        evt.putParam("referrer", installReferrer);

        // itime now carries the recorded install time in place of the provisional one from
        // prepareOnCreate.
        eventManager.addBaseParam("itime", String.valueOf(installTime));

        eventManager.addBaseParam("referrer_source", referrerSource);
        eventManager.addBaseParam("referrer_channel", getReferrerChannel());
        eventManager.addBaseParam("referrer_extra", referrerExtra);
        eventManager.addBaseParam("referrer_url", referrerUrl);
        eventManager.addBaseParam("referrer_friend", referrerFriend);
        eventManager.addBaseParam("referrer_method", referrerMethod);

        eventManager.sendEvent(evt);

        // The event manager install is sent first, then the MyTracker one.
        sendInstallEvent();
    }

    /* Called when return from subactivity (purchase activity)
     * Params: requestCode, resultCode and Intent (with extras) */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request 101 returns from the purchase screen; the game locale is applied again before
        // the base class handles the result.
        if (requestCode == 101) {


            if (debugEnabled)
                Log.i("WSK:OnlineGameActivity", "{onActivityResult} Updating locale after purchase activity! @{ValsarexOnlineGameWithBillingMLActivity}");

            applyLocale(this.currentLanguage);


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs the base class knows take priority; only unknown IDs reach the switch.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null)
            return dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 301:	// Select new game language (from preferences)
                // Titles are in the same order as languages, so the clicked index picks the entry
                // directly.
                final ArrayList<String> titles = new ArrayList<String>();
                for (LocaleEntry currentLocale : this.languages)
                    titles.add(currentLocale.title);
                builder.setTitle(StringIds.selectLanguageTitle);
                builder.setNegativeButton(StringIds.buttonCancel, null);
                builder.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (debugEnabled) Log.i("WSK:OnlineGameActivity", "Language index selected: " + which);

                        // Clicks on an index outside the list, or on the current language, are
                        // ignored.
                        if (which >= languages.size()) return;

                        LocaleEntry newLocale = languages.get(which);
                        if (currentLanguage.equals(newLocale.code)) return;

                        selectedLanguage = newLocale.code;
                        selectedLanguageTitle = newLocale.title;
                        selectedExternalPackage = newLocale.packageName;
                        // An entry with a package is another app: confirming opens its store page.
                        // A built-in language instead switches the locale, saves it and restarts
                        // the activity.
                        if (selectedExternalPackage.length() > 0) {
                            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(OnlineGameActivity.this).setTitle(StringIds.changeLanguageTitle);
                            confirmBuilder.setMessage(dialogMessage(selectedLanguage, selectedLanguageTitle)).setNegativeButton(StringIds.buttonCancel, null)
                                    .setPositiveButton(StringIds.buttonOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            openMarket(selectedExternalPackage);
                                        }
                                    }).create().show();
                        } else {
                            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(OnlineGameActivity.this).setTitle(StringIds.changeLanguageTitle);
                            confirmBuilder.setMessage(StringIds.changeLanguageMessage).setNegativeButton(StringIds.buttonCancel, null)
                                    .setPositiveButton(StringIds.buttonOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            applyLocale(selectedLanguage);						// Apply new language locale (when using reinstalled activity)
                                            saveLanguage(selectedLanguage);						// Save new language and relaunch activity
                                            if (notifyEnabled)
                                                getPushManager().requestStatus(1, pushTag);	// Keep PUSH registration
                                            // recreate exists from API 11; older systems restart
                                            // by finishing and relaunching the same intent.
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "Recreating activity!...");
                                                recreate();
                                            } else {
                                                if (debugEnabled)
                                                    Log.w("WSK:OnlineGameActivity", "Using ald way to restart activity!...");
                                                Intent i = getIntent();
                                                finish();
                                                startActivity(i);
                                            }
                                        }
                                    }).create().show();
                        }
                    }
                });
                dialog = builder.create();
                break;
            // The offer cannot be dismissed without a choice; declining shows a toast and
            // accepting opens the store page.
            case 302:	// Suitable package for current language exists
                builder.setTitle(StringIds.externalVersionTitle);
                builder.setMessage(dialogMessage(externalLanguage, externalTitle));
                builder.setNegativeButton(StringIds.buttonCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showLongToast(StringIds.externalDeclinedToast);
                    }
                });
                builder.setPositiveButton(StringIds.buttonOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openMarket(externalPackage);
                    }
                });
                builder.setCancelable(false);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        if (debugEnabled) Log.d("WSK:OnlineGameActivity", "[onDestroy]");
        // Stops the event worker, if the manager was ever created, before the base class tears
        // down.
        if (this.eventManager != null) eventManager.stopWorker();
        super.onDestroy();
    }

    // New intents while activity peanding (from tasks or deeplink)

    @Override
    public void onNewIntent(Intent i) {
        // A new intent can bring a deeplink while the activity is running; it is routed like a
        // launch deeplink.
        super.onNewIntent(i);

        String deepLink;
        try {
            deepLink = handleDeeplinkIntent(i);
            if (deepLink != null)
                processDeeplink(deepLink, "onNewIntent");
        } catch(Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "[ML] {onNewIntent} Problem processing with deeplink!", e);
        }
    }

    // Suspends update in case Activity loses focus
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Adjust is told about pause and resume only when it is allowed; errors are logged and
            // never stop the lifecycle call.
            if (GlobalApplication.isAdjustAllowed())
                Adjust.onPause();
        } catch(Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem calling Adjust method {onPause}!", e);
        }
    }

    // Resumes update in case Activity receives focus
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (GlobalApplication.isAdjustAllowed())
                Adjust.onResume();
        } catch(Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "Problem calling Adjust method {onResume}!", e);
        }

        // Force set application local language after resume this activity
        if (debugEnabled)
            Log.d("WSK:OnlineGameActivity", "{onResume} Trying to fix language locale...");
        // The game locale is applied on every resume.
        applyLocale(currentLanguage);
    }

    protected void saveLanguage(String newLanguage) {
        if (debugEnabled)
            Log.i("WSK:OnlineGameActivity", "[ML] Save current language:" + newLanguage);
        // The field is set before saving, so a failed save still leaves the in-memory language
        // changed.
        currentLanguage = newLanguage;

        try {
            SharedPreferences.Editor settingsPrefsEdit = settingsPrefs.edit();
            settingsPrefsEdit.putString("lang", newLanguage);
            applyPreferences(settingsPrefsEdit);
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "[ML] Problem saving current language!", e);
        }

        // Session, login and UID keys depend on the language, so they are rebuilt for the new one.
        prepareGameParams();	// Recalculate params for new language

        if (GlobalApplication.isMyTrackerAllowed()) {
            if (debugEnabled) Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup language...");
            try {
                MyTracker.getTrackerParams().setLang(currentLanguage.toUpperCase());
            } catch(Exception e) {
                AppLog.logException("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup language!", e);
            }
        }
    }

    // Special function to call on resume/new intent - can fix locale when using default way not work
    protected void applyLocale(String languageKey) {
        if (debugEnabled)
            Log.i("WSK:OnlineGameActivity", "[ML] Set locale language: " + languageKey);
        // Java's Locale uses the legacy code "in" for Indonesian, so "id" in either case is mapped
        // to it before the locale is built.
        if (languageKey.equals("id") || languageKey.equals("ID")) {
            languageKey = "in";
            if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] Locale language changed: " + languageKey);
        }
        try {
            Locale locale = new Locale(languageKey);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setToDefaults();
            // Before API 17 the locale is set through the field; newer versions use setLocale.
            if (Build.VERSION.SDK_INT < 17) {
                if (debugEnabled) Log.w("WSK:OnlineGameActivity", "[ML] Using old way to set locale!");
                config.locale = locale;
            } else {
                config.setLocale(locale);
            }
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {
            AppLog.logException("WSK:OnlineGameActivity", "[ML] Problem setting locale language!", e);
        }

        // pushTag takes the mapped key, so Indonesian gives "IN".
        if (uppercaseGameLanguage)
            pushTag = languageKey.toUpperCase();
    }

    // Correct game channel for some languages

    @Override
    protected String getGameChannel() {

        String result = super.getGameChannel();	// Basic processing

        // Only "pl" gets a fixed channel value; other languages keep the base result.
        if (currentLanguage.equals("pl")) { result = "20718"; if (debugEnabled) Log.i("WSK:OnlineGameActivity", "[ML] Game channel corrected:" + result); }

        return result;
    }

    @Override
    public String getGameUserId() {

        // In JS mode, "0" stands for no user when no ID has arrived, so the result is never empty.
        if (this.userIdFromJs) {
            String result = "0";
            if ((this.jsUserId != null) && !this.jsUserId.equals(""))
                result = this.jsUserId;
            if (debugEnabled) Log.d("WSK:OnlineGameActivity", "Game user ID (by js-event): " + result);
            return result;
        } else {
            return super.getGameUserId();
        }
    }

}
