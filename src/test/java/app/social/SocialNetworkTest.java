/*
 * Runs the game screen, SocialNetworkActivity, under Robolectric through VK and OK sign-in, the
 * social menu, sign-out, token invalidation and the fingerprint broadcast. Game subclasses it only
 * to route its resources through LocalApi, whose url setUp points at this test's ApiStub, and to
 * expose the user-id preference key. VkStandIn and OkStandIn queue method replies and record login
 * requests, and tests finish those logins themselves through onActivityResult. The state the
 * screen keeps is read back from the default shared preferences. Work done off the main thread is
 * awaited with settle, which alternates looper idling with real sleeps.
 */
package app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.VkStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.util.AppUtils;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.ApiStub;
import testutil.LocalApi;
import ru.ok.android.sdk.OkStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences file, named as the package plus "_preferences", where the
     * screen's sign-in state is read back from.
     */
    private final SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    private ApiStub api;

    /** The game screen with the game, social and tracker APIs on the local stand-in. */
    public static class Game extends SocialNetworkActivity {
        private Resources local;

        @Override
        public Resources getResources() {
            // Wrapped on the first call and reused afterwards, so every lookup goes through the
            // same LocalApi wrapper.
            if (local == null) { local = LocalApi.wrap(super.getResources()); }
            return local;
        }

        /**
         * Exposes uidPrefKey, which changes between "game_uid" and "game_uid_sn1" as VK sign-in
         * and sign-out happen.
         */
        String uidKey() { return uidPrefKey; }
    }

    @Before
    public void setUp() throws Exception {
        api = new ApiStub();
        // Set before any Game starts, because its resources come through LocalApi.
        LocalApi.url = api.url();
        VkStandIn.reset();
        OkStandIn.reset();
        // Seeds an id, a language and referrer channel 216, which reappears at the end of every
        // getPurchaseChannel value checked below.
        settings.edit().putString("guid", "g-1").putString("lang", "en").putString("referrer_channel", "216")
                .putLong("app_install_registered", 1000).commit();
    }

    @After
    public void tearDown() {
        api.close();
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work that reports back on the main thread. */
    private static void settle(long millis) throws InterruptedException {
        // Real time passes here, unlike with idle alone, so background threads such as API calls
        // and image loading can finish and post their results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    private static Game start() {
        // setup() runs create through resume, and idle then runs what those steps posted.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        idle();
        return game;
    }

    private static String loaded(Activity game) {
        // The last URL handed to the game WebView, which is how tests see whether a start page or
        // the logout page was opened.
        return shadowOf((WebView) game.findViewById(ViewIds.browser)).getLastLoadedUrl();
    }

    private static AlertDialog lastDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picker, confirmation and the VK login with the user a test signs in. */
    private void signInWithVk(Game game) throws Exception {
        // Queued first, so the "access" request sent after login gets a success reply carrying sig
        // S1.
        api.reply("access", 200, "{\"error_code\":\"0\",\"sig\":\"S1\"}");
        game.findViewById(R.id.menu_play).performClick();
        // The play button opens the network picker, and it has no Facebook button.
        assertTrue(game.findViewById(ResId.layoutSnSelect).isShown());
        assertFalse(game.findViewById(ResId.btnSelectFb).isShown());
        game.findViewById(ResId.btnSelectVk).performClick();
        // The picker asks for confirmation, and its positive button starts the VK login, which is
        // recorded in VkStandIn.logins.
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, VkStandIn.logins.size());
        // signInNext sets the user and token carried by the login result delivered below.
        VkStandIn.signInNext("777", "tok");
        // The login screen does not run under Robolectric, so its result is delivered directly
        // with the VK request code.
        game.onActivityResult(VkStandIn.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        // Waits until the sign-in has reached the API; settle then lets the reply be applied on
        // the main thread.
        api.await("access", null);
        settle(800);
    }

    @Test
    public void theLauncherOpensTheGameScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(app.getPackageName() + ".MainActivity", launch.getComponent().getClassName());
        ResolveInfo target = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(SocialNetworkActivity.class.getName(), target.activityInfo.targetActivity);

        SocialNetworkActivity game = Robolectric.buildActivity(SocialNetworkActivity.class, launch).setup().get();
        idle();
        assertEquals(View.VISIBLE, game.findViewById(ViewIds.mainLayout).getVisibility());
        // Social sign-in is configured: its button shows.
        assertEquals(View.VISIBLE, game.findViewById(ViewIds.socialAuthButton).getVisibility());
        assertEquals("Online Game", game.getTitle().toString());
        assertTrue(loaded(game).startsWith("https://game.example/start?"));
    }

    @Test
    public void vkSignInSwitchesTheNetworkOn() throws Exception {
        // users.get answers with a photo URL on this test's ApiStub, which serves the bytes put
        // into api.files below.
        VkStandIn.reply("users.get", "{\"response\":[{\"id\":777,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_100\":\"" + api.url() + "p.png\"}]}");
        api.files.put("/p.png", png());
        Game game = start();
        signInWithVk(game);

        ApiStub.Request access = api.await("access", null);
        // The access request goes to /snaccess/ and carries the VK user, the token and sn_access
        // 1.
        assertEquals("/snaccess/", access.path);
        assertEquals("777", access.params.get("user_id"));
        assertEquals("tok", access.params.get("token"));
        assertEquals("5000000", access.params.get("app"));
        assertEquals("1", access.params.get("sn_access"));
        assertTrue(access.params.containsKey("sig"));
        // The sign-in is stored in preferences as network 1, user 777 and the sig from the API
        // reply.
        assertEquals(1, settings.getInt("sn_access", 0));
        assertEquals("777", settings.getString("sn_user_id", ""));
        assertEquals("S1", settings.getString("sn_sig", ""));
        // Signing in switches the user-id key to the network-specific one.
        assertEquals("game_uid_sn1", game.uidKey());
        // The start page becomes the VK one, built from the user, token, sig and sn=vk.
        assertEquals("https://vk.game.example/start?user_id=777&vkid=777&token=tok&sig=S1&sn=vk", loaded(game));
        assertEquals("Connected", shadowOf(lastDialog()).getTitle().toString());
        assertEquals("Online Game :: VK", game.getTitle().toString());
        // The purchase channel changes after VK sign-in and still ends with referrer channel 216.
        assertEquals("9000216", game.getPurchaseChannel());
        // The account photo is loaded from its URL and kept on disk.
        settle(1500);
        assertTrue(game.findViewById(ResId.userPhoto).getBackground() instanceof BitmapDrawable);
        assertEquals("Ivan Petrov", ((TextView) game.findViewById(ResId.userName)).getText().toString());
        assertTrue(ImageLoader.getInstance().getDiskCache().get(api.url() + "p.png").exists());
        // The next start keeps the network's start page.
        assertEquals("https://vk.game.example/start?user_id=777&vkid=777&token=tok&sig=S1&sn=vk", loaded(start()));
    }

    @Test
    public void socialMenuAccountGroupInviteAndExit() throws Exception {
        Game game = start();
        signInWithVk(game);
        // Once the user is signed in, the social button opens the network menu.
        game.findViewById(ViewIds.socialAuthButton).performClick();
        assertTrue(game.findViewById(ResId.layoutSnMenu).isShown());
        assertEquals("VK group", ((TextView) game.findViewById(ResId.snMenuButton1)).getText().toString());

        game.findViewById(ResId.snMenuButtonExtra).performClick();
        // The extra button starts an activity whose data is the user's VK profile address.
        assertEquals("https://vk.com/id777", shadowOf(game).getNextStartedActivity().getDataString());

        // The user is not yet a member, so the screen joins the group; both replies are queued
        // before the click.
        VkStandIn.reply("groups.isMember", "{\"response\":0}");
        VkStandIn.reply("groups.join", "{\"response\":1}");
        game.findViewById(ResId.snMenuButton1).performClick();
        settle(200);
        assertTrue(shadowOf(lastDialog()).getMessage().toString().startsWith("Вы успешно присоединились"));

        // One friend, whose country and city are joined with ", " in the row subtitle.
        VkStandIn.reply("apps.getFriendsList", "{\"response\":{\"items\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"country\":{\"title\":\"Russia\"},\"city\":{\"title\":\"Moscow\"},\"photo_50\":\"\"}]}}");
        game.findViewById(ResId.snMenuButton3).performClick();
        settle(200);
        ListAdapter rows = lastDialog().getListView().getAdapter();
        // The row is built directly through the dialog's adapter, with a throwaway parent.
        View row = rows.getView(0, null, new FrameLayout(game));
        assertEquals("Ann Lee", ((TextView) row.findViewById(ResId.itemTitle)).getText().toString());
        assertEquals("Russia, Moscow", ((TextView) row.findViewById(ResId.itemSubtitle)).getText().toString());

        // Sign-out sets sn_access to 0, restores the plain user-id key, loads the logout page and
        // puts the purchase channel back to 216.
        game.findViewById(R.id.sn_menu_exit).performClick();
        idle();
        assertEquals(0, settings.getInt("sn_access", -1));
        assertEquals("game_uid", game.uidKey());
        assertEquals("https://game.example/logout", loaded(game));
        assertEquals("Signed out of the social network.", ShadowToast.getTextOfLatestToast());
        assertEquals("216", game.getPurchaseChannel());
    }

    @Test
    public void cancelledVkLoginLeavesTheNetworkOff() {
        Game game = start();
        // A cancelled VK result shows a toast, stores nothing and sends no request to the API.
        game.onActivityResult(VkStandIn.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("VK sign-in cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, settings.getInt("sn_access", 0));
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void okSignInAndTheNotesDialogs() throws Exception {
        api.reply("access", 200, "{\"error_code\":\"0\",\"sig\":\"S2\"}");
        OkStandIn.reply("users.getCurrentUser", "{\"uid\":\"555\",\"name\":\"Olga\"}");
        OkStandIn.reply("users.getCurrentUser", "{\"uid\":\"555\",\"name\":\"Olga\"}");
        // Two notes, the later one with timestamp 2000; sdk.resetNotes is later called with that
        // timestamp.
        OkStandIn.reply("sdk.getNotes", "{\"notes\":[{\"message\":\"Hi\",\"uid\":\"11\",\"timestamp\":1000},"
                + "{\"message\":\"Yo\",\"uid\":\"12\",\"timestamp\":2000}]}");
        // Replies are queued per method and used in order, so the two users.getInfo replies go to
        // the two notes' senders in turn.
        OkStandIn.reply("users.getInfo", "[{\"name\":\"Ivan\"}]");
        OkStandIn.reply("users.getInfo", "[]");
        OkStandIn.reply("sdk.resetNotes", "{}");
        Game game = start();
        game.findViewById(R.id.menu_play).performClick();
        game.findViewById(ResId.btnSelectOk).performClick();
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, OkStandIn.authRequests.size());
        // signInNext sets the token and secret carried by the OK auth result, which is then
        // delivered directly with the OK request code.
        OkStandIn.signInNext("oktok", "secret");
        game.onActivityResult(OkStandIn.AUTH_REQUEST_CODE, Activity.RESULT_OK, null);
        // A short settle lets the OK calls run before waiting for the access request; the longer
        // one afterwards gives the notes time to load and show.
        settle(300);
        api.await("access", null);
        settle(1500);

        assertEquals("555", api.await("access", null).params.get("user_id"));
        // OK sign-in stores network 2 and loads the OK start page with sig S2.
        assertEquals(2, settings.getInt("sn_access", 0));
        assertTrue(loaded(game).startsWith("https://ok.game.example/start?user_id=555&token=oktok&sig=S2&sn=ok"));
        assertTrue(OkStandIn.calls.contains("sdk.resetNotes {timestamp=2000}"));
        // Notes are shown one dialog at a time, numbered as (n/total), and the positive button
        // moves on to the next note.
        AlertDialog first = lastDialog();
        assertEquals("(1/2) Сообщение от Ivan", shadowOf(first).getTitle().toString());
        assertEquals("Hi", shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = lastDialog();
        // The empty users.getInfo reply leaves only this note without a name.
        assertEquals("(2/2) Сообщение от #12", shadowOf(second).getTitle().toString());
        // The last note's dialog has no visible positive button.
        assertFalse(second.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        // The OK purchase channel also ends with referrer channel 216.
        assertEquals("8000216", game.getPurchaseChannel());
    }

    @Test
    public void installFromOkStartsTheOkLogin() {
        // An install-source reply of "1" makes the screen start the OK login by itself after
        // launch.
        OkStandIn.reply("sdk.getInstallSource", "1");
        start();
        long end = System.currentTimeMillis() + 5000;
        // Moves the looper clock on by 200 ms per pass, bounded by five real seconds, until the
        // login request appears.
        while (OkStandIn.authRequests.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(1, OkStandIn.authRequests.size());
        assertTrue(OkStandIn.authRequests.get(0).startsWith("okauth://ok512000000000 VALUABLE_ACCESS"));
        assertFalse(ShadowToast.showedToast("TODO: handler.postDelayed(taskOKAuthOnStart, DELAY_OK_AUTH);"));
    }

    @Test
    public void invalidatedVkTokenLogsOutWithAnError() throws Exception {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        idle();
        signInWithVk(game);
        // A null token change is reported by starting SocialNetworkActivity with vk_access_token
        // set to "invalidated".
        VkStandIn.changeToken(null);
        Intent invalidated = shadowOf(app).getNextStartedActivity();
        assertEquals("invalidated", invalidated.getStringExtra("vk_access_token"));
        assertEquals(SocialNetworkActivity.class.getName(), invalidated.getComponent().getClassName());
        // The intent is fed back to the running screen as a new intent; the screen signs out and
        // explains why in a dialog.
        controller.pause().newIntent(invalidated).resume();
        idle();
        assertEquals(0, settings.getInt("sn_access", -1));
        assertEquals("Your VK session has ended. Please sign in again.", shadowOf(lastDialog()).getMessage().toString());
    }

    @Test
    public void fingerprintRequestIsAnsweredWithTheSignatureHash() {
        // Gives the package one signature, so that getSignatureHashes has a hash to return.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        start();
        List<String> fingerprints = new ArrayList<>();
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(app);
        // Collects every VK_FINGERPRINT reply sent on the local broadcast bus.
        bus.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { fingerprints.add(intent.getStringExtra("fingerprint")); }
        }, new IntentFilter("VK_FINGERPRINT"));
        // Asks the running screens for their fingerprint; idle delivers both the request and the
        // replies on the main looper.
        bus.sendBroadcast(new Intent("GET_VK_FINGERPRINT"));
        idle();
        // (Game screens of earlier tests in this process answer too, all with the same hash.)
        assertFalse(fingerprints.isEmpty());
        // Every reply must equal the first hash of the app's signatures.
        String hash = AppUtils.getSignatureHashes(app, app.getPackageName())[0];
        assertNotNull(hash);
        for (String fingerprint : fingerprints) { assertEquals(hash, fingerprint); }
    }

    private static byte[] png() throws Exception {
        // A blank 8x8 RGB image encoded as PNG, served as the account photo.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
