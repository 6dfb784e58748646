package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.my.tracker.MyTrackerStandIn;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executors;

import net.valsarex.onlinegame.JavaScriptInterface;
import net.valsarex.onlinegame.ViewIds;
import net.valsarex.onlinegamewithbilling.ValsarexOnlineGamePurchaseActivity;
import net.valsarex.onlinegamewithbillingml.PreferencesML;
import net.valsarex.onlinegamewithbillingmlsn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import testutil.ApiStub;
import testutil.LocalApi;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the file that PreferenceManager uses for default preferences: the package name
     * followed by _preferences. Guid, lang, referrer and feedback values are read from it.
     */
    private final SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private ApiStub api;

    /** The game screen with its API and tracker on the local stand-in. */
    public static class Game extends OnlineGameActivity {
        /**
         * Filled on the first getResources call and reused afterwards, so every caller sees the
         * same wrapped Resources.
         */
        private Resources local;

        @Override
        public Resources getResources() {
            if (local == null) { local = LocalApi.wrap(super.getResources()); }
            return local;
        }

        /**
         * These accessors let the tests read fields of OnlineGameActivity, and personal lets them
         * set one.
         */
        String lang() { return currentLanguage; }

        String channel() { return referrerChannel; }

        String method() { return referrerMethod; }

        String uidKey() { return uidPrefKey; }

        void personal(String text) { personalText = text; }
    }

    @Before
    public void setUp() throws Exception {
        api = new ApiStub();
        // This must be set before any Game starts, because the wrapped resources take the API
        // address from LocalApi.url.
        LocalApi.url = api.url();
        // Clears the events and attribution listeners the tracker classes recorded in earlier
        // tests.
        AdjustStandIn.reset();
        MyTrackerStandIn.reset();
    }

    @After
    public void tearDown() {
        // Drops any executor that a test installed with overrideExecutor, so later tests run
        // AsyncTask on the default one again.
        ShadowPausedAsyncTask.reset();
        api.close();
    }

    /**
     * Seeds a known user: a guid, language en, referrer channel 216 and a nonzero
     * app_install_registered, so the install already counts as registered.
     */
    private void returningUser() {
        settings.edit().putString("guid", "g-1").putString("lang", "en").putString("referrer_channel", "216")
                .putLong("app_install_registered", 1000).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Game start(Intent intent) {
        // setup takes the activity through create, start and resume. The idle call then runs the
        // work that startup posted to the main looper.
        Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
        idle();
        return game;
    }

    private static String loaded(Game game) {
        return shadowOf((WebView) game.findViewById(ViewIds.browser)).getLastLoadedUrl();
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    /**
     * Polls for up to ten seconds, because the purchase screen starts only after the user request
     * to api has returned. It peeks first, so nothing is consumed while no activity has been
     * started.
     */
    private static Intent awaitPurchaseScreen(Game game) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent started = shadowOf(game).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(game).getNextStartedActivityForResult().intent;
            if (started != null) { return started; }
            Thread.sleep(20);
        }
        throw new AssertionError("purchase screen not started");
    }

    private static void page(Game game, String url) {
        WebView web = game.findViewById(ViewIds.browser);
        // Calls the WebViewClient's onPageFinished by hand, as a finished page load would.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void buyFromThePageAsksTheApiAndOpensThePurchaseScreen() throws Exception {
        returningUser();
        Game game = start(null);
        // The PHPSESSID cookie for the game's site is read through CookieManager and sent as the
        // session param of the user request.
        CookieManager.getInstance().setCookie("https://game.example/", "PHPSESSID=sess42");
        JavaScriptInterface js = (JavaScriptInterface) shadowOf((WebView) game.findViewById(ViewIds.browser)).getJavascriptInterface("Android");
        // An unknown user: no purchase, and the loading dialog goes away.
        api.reply("user", 200, "{\"error_code\":\"0\",\"uid\":\"0\"}");
        js.process("buy");
        long end = System.currentTimeMillis() + 10000;
        // The failure toast appears only after the reply has come back and been handled on the
        // main looper, so the loop idles it while waiting.
        while (!ShadowToast.showedToast(app.getString(R.string.purchase_start_failed)) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.purchase_start_failed)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With a nonzero uid the purchase goes ahead. The reply's action_text, action_url and log
        // are passed on to the purchase screen.
        api.reply("user", 200, "{\"error_code\":\"0\",\"uid\":\"42\",\"action_text\":\"Sale.\",\"action_url\":\"https://game.example/sale\",\"log\":\"1\"}");
        js.process("buy");
        idle();
        ApiStub.Request user = api.await("user", null);
        assertEquals("/onlinegame/", user.path);
        assertEquals("sess42", user.params.get("session"));
        assertTrue(user.params.containsKey("sig"));
        Intent purchase = awaitPurchaseScreen(game);
        assertEquals(ValsarexOnlineGamePurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The product ids reach the purchase screen joined by semicolons.
        assertEquals("gold100;gold500;gold1200", purchase.getStringExtra("items"));
        // The extra string begins with the uid, the saved referrer channel and the language, in
        // that order and with these separators.
        assertTrue(purchase.getStringExtra("extra").startsWith("42##216##|en|"));
        // The trailing period of "Sale." is removed, both for the purchase screen and for the
        // current_action preference.
        assertEquals("Sale", purchase.getStringExtra("action_text"));
        // A log value of "1" turns into the boolean log_enabled.
        assertTrue(purchase.getBooleanExtra("log_enabled", false));
        assertEquals("g-1", purchase.getStringExtra("guid"));
        // The notify bundle gives the purchase screen the same API address, project and secret
        // that the game uses.
        Bundle notify = purchase.getBundleExtra("notify");
        assertEquals(api.url(), notify.getString("valsarex_url"));
        assertEquals("onlinegame", notify.getString("valsarex_project"));
        assertEquals(app.getString(R.string.valsarex_secret), notify.getString("valsarex_secret"));
        assertEquals("Sale", settings.getString("current_action", ""));
    }

    @Test
    public void completedPurchaseOpensTheOrderAndIsTracked() throws Exception {
        returningUser();
        Game game = start(null);
        Bundle extra = new Bundle();
        extra.putString("order_url", "https://game.example/order/9");
        extra.putString("success", "1");
        extra.putString("order_id", "9");
        extra.putString("server_price", "4.99");
        extra.putString("productId", "gold500");
        extra.putString("json_sku_details", "{\"productId\":\"gold500\"}");
        Intent data = new Intent().putExtra("extra", extra).putExtra("purchase", "{\"productId\":\"gold500\"}")
                .putExtra("signature", "sig").putExtra("log", "a|b|Final result: 10000");
        // Request code 101 with result 10000 and success "1" is a completed purchase. The order
        // page is loaded, a purchase event is tracked, revenue goes to Adjust and MyTracker, and
        // the log text is uploaded.
        game.onActivityResult(101, 10000, data);
        idle();

        assertEquals("https://game.example/order/9", loaded(game));
        ApiStub.Request event = api.await("track", "purchase");
        // Each string in the result's extra bundle is tracked under a purchase_ prefix, except
        // json_sku_details.
        assertEquals("gold500", event.params.get("purchase_productId"));
        assertEquals("4.99", event.params.get("purchase_server_price"));
        assertFalse(event.params.containsKey("purchase_json_sku_details"));
        // The revenue event uses server_price as a USD amount and order_id as the order id.
        AdjustEvent revenue = AdjustStandIn.events.get(0);
        assertEquals("purtk", revenue.eventToken);
        assertEquals(4.99, revenue.revenue, 0.001);
        assertEquals("USD", revenue.currency);
        assertEquals("9", revenue.orderId);
        assertTrue(MyTrackerStandIn.events.contains("purchase:gold500"));
        ApiStub.Request log = api.await("log", null);
        assertEquals("a|b|Final result: 10000", log.params.get("log"));
        assertEquals(game.getPackageName(), log.params.get("package_name"));
    }

    @Test
    public void failedPurchaseResults() throws Exception {
        returningUser();
        Game game = start(null);
        // A null data intent is accepted. Each of these result codes leads to an alert dialog, and
        // its title is checked.
        game.onActivityResult(101, 10003, null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase error", shadowOf(error).getTitle().toString());

        game.onActivityResult(101, 10006, null);
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Cancelled with a personal offer that has no page: the main page is the fallback.
        game.personal("A gift");
        game.onActivityResult(101, 10001, null);
        assertEquals("https://game.example/main", loaded(game));
    }

    @Test
    public void aSecondLogSendWaitsForTheOneInFlight() throws Exception {
        returningUser();
        Game game = start(null);
        // Holding each reply back 1.5 seconds keeps the first log upload in flight while the later
        // results arrive.
        api.delayMs = 1500;
        // Tasks run side by side, as AsyncTask.execute does before Android 3.0.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // Three results carry the same log text, the third one 200 ms after the first two.
        game.onActivityResult(101, 10001, new Intent().putExtra("log", "first"));
        game.onActivityResult(101, 10001, new Intent().putExtra("log", "first"));
        idle();
        Thread.sleep(200);
        idle();
        game.onActivityResult(101, 10001, new Intent().putExtra("log", "first"));
        idle();
        api.await("log", null);
        // Waits past the reply delay so any upload held back would have arrived. Even so, api
        // receives only one log request.
        Thread.sleep(2500);
        idle();
        assertEquals(1, api.count("log", null));
    }

    @Test
    public void attributionPrefersGoogleOverAdjust() throws Exception {
        Game game = start(null);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "net";
        attribution.campaign = "555";
        // Adjust reports first. The Google install referrer broadcast that follows still decides
        // the channel, method and extra that are saved.
        AdjustStandIn.deliverAttribution(attribution);
        idle();
        broadcast(new Intent("INSTALL_RECEIVER").putExtra("channel", "1234").putExtra("extra", "site")
                .putExtra("referrer", "utm_campaign=1234"));
        assertEquals("1234", settings.getString("referrer_channel", ""));
        assertEquals("google", settings.getString("referrer_method", ""));
        assertEquals("site", settings.getString("referrer_extra", ""));

        // The first Play registers the install once, with the chosen channel.
        game.findViewById(R.id.menu_play).performClick();
        game.findViewById(R.id.menu_play).performClick();
        ApiStub.Request install = api.await("track", "install");
        assertEquals("1234", install.params.get("referrer_channel"));
        assertEquals("utm_campaign=1234", install.params.get("referrer"));
        assertTrue(MyTrackerStandIn.events.contains("install"));
        // The Adjust attribution is reported separately as an adjust event, and its text includes
        // the campaign.
        assertTrue(api.await("track", "adjust").params.get("adjust").contains("campaign=555"));
        // Waits before counting, so a duplicate install request would have had time to arrive.
        Thread.sleep(300);
        assertEquals(1, api.count("track", "install"));
    }

    @Test
    public void invalidAdjustCampaignIsFixedAndNoSourceGivesTheDefault() throws Exception {
        Game game = start(null);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "fb";
        // A campaign that is not a number is not used as the channel: the channel becomes 216 and
        // the source becomes network.campaign.
        attribution.campaign = "summer";
        AdjustStandIn.deliverAttribution(attribution);
        idle();
        // Moves the main looper's clock past the delay after which the referrer choice is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("216", settings.getString("referrer_channel", ""));
        assertEquals("fb.summer", settings.getString("referrer_source", ""));
        assertEquals("adjust", game.method());
        // The adjust event's text ends with markers that show the campaign was replaced and that
        // attribution came during the wait.
        assertTrue(api.await("track", "adjust").params.get("adjust").endsWith(";FIXED;WAIT=true"));

        // Clearing the preferences but keeping a guid gives a second start with no attribution
        // source, which takes method "default".
        settings.edit().clear().putString("guid", "g-2").commit();
        Game plain = start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("216", plain.channel());
        assertEquals("default", plain.method());
        // Not the first run: the install is stored but not reported.
        plain.findViewById(R.id.menu_play).performClick();
        assertTrue(settings.getLong("app_install_registered", 0) > 0);
        Thread.sleep(500);
        assertEquals(0, api.count("track", "install"));
    }

    @Test
    public void visitsLevelsRegistrationAndTraining() throws Exception {
        returningUser();
        Game game = start(null);
        CookieManager.getInstance().setCookie("https://game.example/", "uid=42");
        // The same page reported twice produces only one visit. The uid is read from the uid
        // cookie.
        page(game, "https://game.example/main");
        page(game, "https://game.example/main");
        ApiStub.Request visit = api.await("track", "visit");
        assertEquals("42", visit.params.get("uid"));
        // The visit's lang param is the saved language in upper case, and the MyTracker login id
        // is the language followed by the uid.
        assertEquals("EN", visit.params.get("lang"));
        assertTrue(MyTrackerStandIn.events.contains("login:en42"));

        game.showBrowser();
        JavaScriptInterface js = (JavaScriptInterface) shadowOf((WebView) game.findViewById(ViewIds.browser)).getJavascriptInterface("Android");
        // After level 2, level 1 is ignored. last_level keeps 2, and only level 2 reaches Adjust
        // and MyTracker.
        js.event("user;level=2");
        js.event("user;level=1");
        // Repeated register and training events are tracked only once each.
        js.event("register");
        js.event("register");
        js.event("training");
        js.event("training");
        idle();
        api.await("track", "reg");
        api.await("track", "training");
        Thread.sleep(500);
        assertEquals(1, api.count("track", "visit"));
        assertEquals(1, api.count("track", "reg"));
        assertEquals(1, api.count("track", "training"));
        assertEquals(2, settings.getInt("last_level", 0));
        // The Adjust events arrive in call order: the level token first, then the registration
        // token.
        assertEquals(2, AdjustStandIn.events.size());
        assertEquals("lvl2tk", AdjustStandIn.events.get(0).eventToken);
        assertEquals("regtk", AdjustStandIn.events.get(1).eventToken);
        assertTrue(MyTrackerStandIn.events.contains("level:2"));
        assertFalse(MyTrackerStandIn.events.contains("level:1"));
    }

    @Test
    public void feedbackResetReplacesTheReferrer() throws Exception {
        returningUser();
        Game game = start(null);
        // Of the extras, only the keys named in feedback are saved, as a JSON object in their
        // listed order. Process "reset" makes the sent referrer_channel and referrer_extra replace
        // the current referrer. rate_requests_limit is saved as an int even though feedback does
        // not name it.
        broadcast(new Intent("EVENT_MANAGER_FEEDBACK").putExtra("event", "visit")
                .putExtra("feedback", "process,referrer_channel,notify_action_check")
                .putExtra("process", "reset").putExtra("referrer_channel", "4321").putExtra("referrer_extra", "srv")
                .putExtra("notify_action_check", "3").putExtra("rate_requests_limit", "2"));
        assertEquals("4321", game.channel());
        assertEquals("4321", settings.getString("referrer_channel", ""));
        assertEquals("srv", settings.getString("referrer_extra", ""));
        assertEquals("{\"process\":\"reset\",\"referrer_channel\":\"4321\",\"notify_action_check\":\"3\"}",
                settings.getString("feedback", ""));
        assertEquals(2, settings.getInt("rate_requests_limit", 0));
    }

    @Test
    public void deeplinksOpenPagesAndCreditPurchases() throws Exception {
        returningUser();
        // The page query parameter of an omgame deeplink chooses what opens. Here "about" shows
        // the about layout, and a deeplink event reports the page.
        Game about = start(new Intent(Intent.ACTION_VIEW, Uri.parse("omgame://notification?page=about")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, about.findViewById(ViewIds.aboutLayout).getVisibility());
        assertEquals("about", api.await("track", "deeplink").params.get("page"));

        api.reply("user", 200, "{\"error_code\":\"0\",\"uid\":\"42\"}");
        CookieManager.getInstance().setCookie("https://game.example/", "PHPSESSID=s9");
        // page=buy makes the same user request that a buy from the page makes, and then starts the
        // purchase screen.
        Game buy = start(new Intent(Intent.ACTION_VIEW, Uri.parse("omgame://notification?page=buy")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("s9", api.await("user", null).params.get("session"));
        awaitPurchaseScreen(buy);

        Bundle extra = new Bundle();
        extra.putString("productId", "gold100");
        // The purchase that follows is tracked with the deeplink's page in dl_page.
        buy.onPurchaseDone(extra, "{}", "");
        assertEquals("buy", api.await("track", "purchase").params.get("dl_page"));
    }

    @Test
    public void attributionWithoutDeeplinkSendsNoDeeplinkEvent() throws Exception {
        returningUser();
        start(null);
        // A null attribution sends nothing. A deeplink delivered through MyTracker attribution is
        // reported once, with source "attribution".
        MyTrackerStandIn.deliverAttribution(null);
        idle();
        MyTrackerStandIn.deliverAttribution("omgame://x?page=main");
        idle();
        assertEquals("attribution", api.await("track", "deeplink").params.get("source"));
        Thread.sleep(300);
        assertEquals(1, api.count("track", "deeplink"));
    }

    @Test
    public void systemLanguageAliasIsChosenAndSaved() {
        // With system language uk, ru is chosen and saved. The uid preference key then takes the
        // language as its suffix.
        RuntimeEnvironment.setQualifiers("uk");
        Game game = start(null);
        assertEquals("ru", game.lang());
        assertEquals("ru", settings.getString("lang", ""));
        assertEquals("game_uid_lang_ru", game.uidKey());
    }

    @Test
    public void languageDialogSwitchesAndRestarts() {
        returningUser();
        Game game = start(null);
        // Item 2 in the list is German. Confirming saves lang, sets the default Locale and saves
        // the upper-case code in the PushManager preferences as pm_tags_needed.
        game.showLanguageDialog();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game restarts in the new language.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("de", settings.getString("lang", ""));
        assertEquals("de", Locale.getDefault().getLanguage());
        SharedPreferences push = game.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
        assertEquals("DE", push.getString("pm_tags_needed", ""));
    }

    @Test
    public void externalLanguageIsOfferedOnce() {
        RuntimeEnvironment.setQualifiers("pl");
        Game game = start(null);
        assertEquals("en", game.lang());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("Twoje"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.onlinegame.pl", store.getDataString());
        // After the dialog record is reset and the clock moves 11 seconds, no second offer
        // appears.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void preferencesMlAppliesTheSavedLanguage() {
        // PreferencesML reads the saved lang on create and switches the default Locale before
        // showing its preferences.
        settings.edit().putString("lang", "de").commit();
        PreferencesML screen = Robolectric.buildActivity(PreferencesML.class).setup().get();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("Online Game", screen.getTitle().toString());
        assertNotNull(screen.findPreference("font_size"));
    }
}
