/*
 * Calls AlarmReceiver.onReceive directly with a context whose resources point the game API at a
 * local ApiStub, and checks the reminder ladder kept in the "AlarmReceiver" preferences, the
 * notification posted and the requests sent. The receiver's hour window is steered by changing the
 * JVM-wide default time zone, which tearDown restores. Notifications can appear after onReceive
 * returns, so awaitNotification polls for them. loggedIn runs the game activity once so that the
 * session cookies the promo request needs are saved.
 */
package net.valsarex.onlinegame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import app.social.SocialNetworkTest;
import net.valsarex.onlinegame.LayoutIds;
import net.valsarex.onlinegame.StringIds;
import net.valsarex.onlinegame.ViewIds;
import net.valsarex.onlinegamewithbillingmlsn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import push.ApiClient;
import testutil.ApiStub;
import testutil.LocalApi;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * Captured at construction so tearDown can undo the zone set by setLocalHour, which would
     * otherwise leak into later tests.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences ladder = app.getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
    private final SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ApiStub api;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so queued replies and recorded requests never carry over.
        api = new ApiStub();
        // The game API URL comes from a resource: this context points it at the local stand-in.
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the app id string is redirected; every other resource lookup goes to the
                // real resources.
                return id == StringIds.appId ? api.url() : super.getString(id);
            }
        };
        context = new ContextWrapper(app) {
            @Override
            public Resources getResources() { return resources; }
        };
        // Reset before each test so every test starts with the flag off.
        AlarmReceiver.forceRefresh = false;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
        api.close();
    }

    /** The receiver reads the real clock: choose the time zone where it is that hour now. */
    private static void setLocalHour(int hour) {
        // Example: at 10 UTC, asking for 16 gives an offset of +6, so GMT+06:00 reads 16. At 1
        // UTC, asking for 16 gives 15, which is beyond +14, so it becomes -9, giving 16 on the
        // previous day.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset > 14) { offset -= 24; }
        // At 20 UTC, asking for 3 gives -17, which is below -12, so it becomes +7, and 20 + 7 = 27
        // wraps to hour 3; offsets stay within -12..+14.
        if (offset < -12) { offset += 24; }
        // %+03d always prints a sign and two digits, e.g. "GMT+06:00" or "GMT-09:00", which
        // TimeZone.getTimeZone parses.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private Notification awaitNotification() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds, then requires exactly one notification, so a
        // duplicate post fails the test.
        while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** A page of the signed-in player: the game screen saves the ids the reminder's request takes. */
    private void loggedIn() throws Exception {
        // A separate server for the tracker traffic, so the game API stub's requests list holds
        // only the reminder's calls; try-with-resources stops it afterwards.
        try (ApiStub tracker = new ApiStub()) {
            LocalApi.url = tracker.url();
            ActivityController<SocialNetworkTest.Game> game = Robolectric.buildActivity(SocialNetworkTest.Game.class).setup();
            // The cookies are set before onPageFinished so the game screen's page handler can read
            // the session and uid values from them.
            CookieManager.getInstance().setCookie("https://game.example/", "PHPSESSID=sess1");
            CookieManager.getInstance().setCookie("https://game.example/", "uid=77");
            WebView web = game.get().findViewById(ViewIds.browser);
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://game.example/main");
            // Closed, so it answers no later test's local broadcasts.
            game.pause().stop().destroy();
        }
    }

    @Test
    public void dueReminderPostsTheNextMessageAndSavesTheLadder() throws Exception {
        setLocalHour(16);
        long now = System.currentTimeMillis();
        // A last alarm three days back makes the reminder due at hour 16; index 1 and message 1
        // are expected to advance to 2, the counter to reach 1 and the alarm time to move to now.
        ladder.edit().putLong("ar_alarmed", now - 3 * DAY).putInt("ar_index", 1).putInt("ar_msg", 1).commit();
        new AlarmReceiver().onReceive(context, new Intent());

        Notification notification = awaitNotification();
        assertEquals("Online Game: New quests are open today!", notification.tickerText.toString());
        // The custom view is built from the pinned notification layout.
        assertEquals(LayoutIds.notificationLayout, notification.contentView.getLayoutId());
        assertEquals(2, ladder.getInt("ar_index", 0));
        assertEquals(2, ladder.getInt("ar_msg", 0));
        assertEquals(1, ladder.getLong("ar_counter", 0));
        assertTrue(ladder.getLong("ar_alarmed", 0) >= now);
        // This reminder path is expected to post its message without any API request.
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void messagesWrapAndNothingIsShownBeforeTheReminderIsDue() throws Exception {
        setLocalHour(12);
        // One day after the last alarm at index 2 is not yet due: nothing is posted and the index
        // stays the same.
        ladder.edit().putLong("ar_alarmed", System.currentTimeMillis() - DAY).putInt("ar_index", 2).commit();
        new AlarmReceiver().onReceive(context, new Intent());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(2, ladder.getInt("ar_index", 0));

        // Three days later the message index past the list wraps to the first message.
        ladder.edit().putLong("ar_alarmed", System.currentTimeMillis() - 3 * DAY).putInt("ar_msg", 3).commit();
        new AlarmReceiver().onReceive(context, new Intent());
        assertEquals("Online Game: Your heroes are waiting for you!", awaitNotification().tickerText.toString());
        // The stored message number 3 is past the list, so the message shown is the first one, and
        // index 2 moves on to 3.
        assertEquals(1, ladder.getInt("ar_msg", 0));
        assertEquals(3, ladder.getInt("ar_index", 0));
    }

    @Test
    public void outsideTheHoursNothingIsReadOrSaved() throws Exception {
        // Hour 3 is outside the allowed hours, so even with a saved session the preferences stay
        // empty, nothing is posted and no request is sent.
        setLocalHour(3);
        loggedIn();
        new AlarmReceiver().onReceive(context, new Intent());
        assertTrue(ladder.getAll().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void personalPromoFromTheApiIsShownOnce() throws Exception {
        setLocalHour(18);
        loggedIn();
        // The last alarm is set to now so no ladder reminder is due, and any notification must
        // come from the API reply.
        ladder.edit().putLong("ar_alarmed", System.currentTimeMillis()).commit();
        String reply = "{\"error_code\":\"0\",\"uid\":\"77\",\"action_text\":\"Sale.\",\"personal_promo_text\":\"Gold -50% for you\",\"action_url\":\"http://game.example/a\"}";
        // The same reply is queued twice, one for each onReceive call in this test.
        api.reply(200, reply).reply(200, reply);
        new AlarmReceiver().onReceive(context, new Intent());

        assertEquals("Online Game: Gold -50% for you", awaitNotification().tickerText.toString());
        ApiStub.Request request = api.await(1);
        assertEquals("/onlinegame/", request.path);
        assertEquals("action", request.params.get("action"));
        // The session value comes from the cookie saved by loggedIn.
        assertEquals("sess1", request.params.get("session"));
        assertEquals("1", request.params.get("action_check"));
        // Signed with the app's own secret: project, the sorted "name=value" pairs, secret.
        List<String> pairs = new ArrayList<>();
        request.params.forEach((name, value) -> { if (!name.equals("sig")) { pairs.add(name + "=" + value); } });
        Collections.sort(pairs);
        assertEquals(ApiClient.md5("onlinegame" + String.join("", pairs) + app.getString(R.string.valsarex_secret)),
                request.params.get("sig"));
        // The promo text and its URL are stored as the current action, which the second run
        // compares against.
        assertEquals("Gold -50% for you", settings.getString("current_action", ""));
        assertEquals("http://game.example/a", settings.getString("current_action_url", ""));

        notifications.cancelAll();
        // The second run gets the same promo; after its request arrives, the 300 ms pause gives
        // any late notification time to appear before the check.
        new AlarmReceiver().onReceive(context, new Intent());
        api.await(2);
        Thread.sleep(300);
        assertTrue("the same action is not shown twice", shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
