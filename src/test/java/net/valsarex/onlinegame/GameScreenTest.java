/*
 * Drives the game activity under Robolectric through a Recorder subclass that logs its overridable
 * hooks. The tests start it with prefilled default preferences, then inspect its views, its
 * WebView's loaded URLs, the JavaScript bridge, the hourly alarm, back-key handling, the waiting
 * dialog and the results returned from the settings and service screens. Looper idling is needed
 * wherever the activity posts work to the main thread.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import app.debugid.AppLog;
import net.valsarex.onlinegamewithbillingmlsn.R;
import net.valsarex.onlinegame.util.AlarmReceiver;
import net.valsarex.onlinegame.util.BootReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The "<package>_preferences" file is where PreferenceManager keeps default shared
     * preferences, so values written here are what the activity reads at start.
     */
    private final SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);

    /** Records the hooks the subclasses get; everything else is the base's own code. */
    public static class Recorder extends ValsarexOnlineGameActivity {
        /**
         * Hook calls in arrival order, compared as whole lists by the tests.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void processJsAction(String action, Bundle params) {
            // Logs the action with its "level" parameter, then still runs the base handling so URL
            // loading can be checked.
            calls.add("js:" + action + ":" + getBundleString(params, "level"));
            super.processJsAction(action, params);
        }

        @Override
        protected void onWaitCanceled(int code) {
            // Does not call super, so only the code reaches the log and the base reaction to a
            // cancelled wait is skipped.
            calls.add("canceled:" + code);
        }

        @Override
        protected void showLanguageDialog() {
            // Replaces the language dialog with a log entry so the test needs no dialog.
            calls.add("languages");
        }
    }

    @After
    public void tearDown() {
        // The debug flag is static and would leak into later tests if not reset.
        AppLog.debugEnabled = false;
    }

    private static Recorder start() {
        // setup() runs the lifecycle through resume; idling then runs anything the activity posted
        // to the main looper during start.
        Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView browser(ValsarexOnlineGameActivity activity) {
        return activity.findViewById(ViewIds.browser);
    }

    private static void finishPage(ValsarexOnlineGameActivity activity, String url) {
        WebView web = browser(activity);
        // Calls the WebViewClient the activity installed, as the WebView would when a page loads.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startShowsTheMenuRestoresSettingsAndSchedulesTheAlarm() {
        // A stored guid marks the app as already run, so no referrer wait should start.
        settings.edit().putString("guid", "g-1").putString("game_session", "s1").putString("game_uid", "42")
                .putString("referrer_channel", "777").commit();
        Recorder activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.mainLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.browserLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.socialAuthButton).getVisibility());
        assertEquals("Online Game", activity.getTitle().toString());
        assertEquals("g-1", activity.guid);
        assertFalse(activity.firstRun);
        assertEquals("42", activity.getGameUserId());
        assertEquals("777", activity.getPurchaseChannel());
        assertFalse(activity.referrerWaitRunning);
        // The activity schedules a repeating hourly alarm whose PendingIntent targets
        // AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firstRunWaitsForTheReferrerAndKeepsItsGuid() {
        // With empty preferences this is a first run: a guid is created and saved, install time is
        // recorded and the referrer wait begins.
        Recorder activity = start();
        assertTrue(activity.firstRun);
        assertTrue(activity.referrerWaitRunning);
        assertEquals(activity.guid, settings.getString("guid", ""));
        assertTrue(settings.getLong("app_install_registered", 0) > 0);
        // Advancing the main looper by the wait length ends the referrer wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ValsarexOnlineGameActivity.REFERRER_WAIT_MS));
        assertFalse(activity.referrerWaitRunning);
    }

    @Test
    public void playOpensTheStartUrlWithTheGameParams() {
        settings.edit().putString("game_session", "s 1").putString("game_login", "bob").putString("game_uid", "42")
                .putString("lang", "de").putString("referrer_channel", "216").commit();
        Recorder activity = start();
        activity.findViewById(R.id.menu_play).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.browserLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.bottomButtonsLayout).getVisibility());
        // The stored values are URL-encoded into the start URL, so "s 1" becomes "s+1".
        assertEquals("https://game.example/start?session=s+1&login=bob&uid=42&lang=de&channel=216",
                shadowOf(browser(activity)).getLastLoadedUrl());

        activity.findViewById(ViewIds.browserProfileButton).performClick();
        assertEquals("https://game.example/profile", shadowOf(browser(activity)).getLastLoadedUrl());
        activity.findViewById(ViewIds.browserMainButton).performClick();
        assertEquals("https://game.example/main", shadowOf(browser(activity)).getLastLoadedUrl());
    }

    @Test
    public void finishedPageSavesTheSessionCookieUnderTheCurrentKeys() {
        Recorder activity = start();
        CookieManager.getInstance().setCookie("https://game.example/", "PHPSESSID=abc123");
        CookieManager.getInstance().setCookie("https://game.example/", "uid=42");
        CookieManager.getInstance().setCookie("https://game.example/", "login=bob%20b");
        // The uid is saved under whichever key is current when the page finishes.
        activity.uidPrefKey = "game_uid_lang_de";
        // Finishing a page copies the cookies into preferences: PHPSESSID into game_session, the
        // decoded login ("bob%20b" becomes "bob b") and the uid.
        finishPage(activity, "https://game.example/main");
        assertEquals("abc123", settings.getString("game_session", ""));
        assertEquals("bob b", settings.getString("game_login", ""));
        assertEquals("42", settings.getString("game_uid_lang_de", ""));
        assertEquals("42", activity.getGameUserId());
        assertEquals("https://game.example/main", activity.currentUrl);
        assertTrue(activity.isInternalRequest(activity.currentUrl, "test"));
        // The game host appears only in the path, so the request is not treated as internal.
        assertFalse(activity.isInternalRequest("https://other.example/game.example", "test"));
    }

    @Test
    public void pageEventsAndProcessesReachTheActions() {
        Recorder activity = start();
        activity.showBrowser();
        JavaScriptInterface js = (JavaScriptInterface) shadowOf(browser(activity)).getJavascriptInterface("Android");
        // "user;level=5" is an event with action "user" and level 5; set_int then stores level 7
        // for the following process("buy") call.
        js.event("user;level=5");
        js.set_int("level", 7);
        js.process("buy");
        // Bridge calls reach the activity through main-looper messages, so they take effect only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("js:user:5", "js:buy:7"), activity.calls);
        // The "buy" action makes the base handling open the payment page.
        assertEquals("https://game.example/payment", shadowOf(browser(activity)).getLastLoadedUrl());
        // A "menu" event brings the main menu back.
        js.event("menu");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.mainLayout).getVisibility());
    }

    @Test
    public void backGoesFromTheBrowserToTheMenuThenCloses() {
        Recorder activity = start();
        activity.showBrowser();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back in the browser is consumed and returns to the menu; on the menu itself it is not
        // consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.mainLayout).getVisibility());
        assertFalse(activity.processBackButton());

        // With "About on exit" the menu shows About first, and leaving About closes the app.
        settings.edit().putBoolean("about_on_exit", true).commit();
        // The setting is read at the time of the key press, so it now applies without restarting.
        assertTrue(activity.processBackButton());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.aboutLayout).getVisibility());
        assertTrue(activity.processBackButton());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledWaitReportsItsCode() {
        Recorder activity = start();
        // 20 is the code handed back through onWaitCanceled when the user cancels the dialog.
        activity.startWaiting(20);
        assertTrue(activity.waitingProcess);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.waitingProcess);
        assertEquals(List.of("canceled:20"), activity.calls);
    }

    @Test
    public void preferencesResultsClearTheCacheOrAskForTheLanguage() {
        Recorder activity = start();
        activity.findViewById(R.id.menu_preferences).performClick();
        Intent settingsScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), settingsScreen.getComponent().getClassName());
        // Result code 100 from the settings screen clears the browser cache, 200 asks for the
        // language.
        shadowOf(activity).receiveResult(settingsScreen, 100, null);
        assertTrue(shadowOf(browser(activity)).wasClearCacheCalled());
        shadowOf(activity).receiveResult(settingsScreen, 200, null);
        assertEquals(List.of("languages"), activity.calls);

        // The font size setting becomes the browser's text zoom.
        settings.edit().putString("font_size", "125").commit();
        // onResume rereads the font size and applies it as the WebView's text zoom percentage.
        activity.onResume();
        assertEquals(125, browser(activity).getSettings().getTextZoom());
    }

    @Test
    public void serviceScreenResultsTurnDebugOnAndRequestTheTestPush() {
        Recorder activity = start();
        // A long press on the About text opens the service screen.
        activity.findViewById(ViewIds.aboutText).performLongClick();
        Intent service = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ServiceActivity.class.getName(), service.getComponent().getClassName());
        // Result 301 turns debugging on both in the activity and in AppLog; 302 leaves a test-push
        // request in the PushManager preferences.
        shadowOf(activity).receiveResult(service, 301, null);
        assertTrue(activity.debugEnabled);
        assertTrue(AppLog.isDebugEnabled());
        shadowOf(activity).receiveResult(service, 302, null);
        SharedPreferences push = app.getSharedPreferences("PushManager", Context.MODE_PRIVATE);
        assertEquals(1, push.getInt("pm_status_needed", 0));
        assertEquals("TEST", push.getString("pm_tags_needed", ""));
    }

    @Test
    public void bootReArmsTheAlarm() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A second boot broadcast replaces the alarm instead of adding one, so exactly one stays
        // scheduled.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms(app).getScheduledAlarms().size());
    }
}
