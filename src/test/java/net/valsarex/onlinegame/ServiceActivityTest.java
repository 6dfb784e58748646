/*
 * Drives the service screen under Robolectric by clicking its on-screen buttons by their label
 * text. A PIN pad decides whether the service layout is shown, and the Menu dialog's items are
 * then picked by index to check activity results, a broadcast round trip, state text, a preference
 * reset and a test notification. The "Service" preferences are shared with the activity: tests
 * seed them to open the screen already unlocked and read them back to see what a PIN entry stored.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the activity reads its unlock flag from, so a value written here before
     * an activity is built decides which layout it opens with.
     */
    private final SharedPreferences service = app.getSharedPreferences("Service", Context.MODE_PRIVATE);

    /**
     * Depth-first search of the view tree for the first Button whose text equals the label
     * exactly; returns null when none matches, so type() then fails with a NullPointerException on
     * an unknown or renamed label.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) { return (Button) view; }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    private static void type(ServiceActivity activity, String... keys) {
        // Searches only the activity's content view, so buttons inside dialogs are never found
        // here.
        View root = activity.findViewById(android.R.id.content);
        for (String key : keys) { button(root, key).performClick(); }
    }

    private ServiceActivity unlockedWithMenuItem(int item) {
        // commit() writes synchronously, so the enabled flag and a fresh access time are stored
        // before the activity is created; with them the service layout is expected to show without
        // a PIN.
        service.edit().putInt("svc_enabled", 1).putLong("svc_access", System.currentTimeMillis()).commit();
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.serviceLayout).getVisibility());
        type(activity, "Menu");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are chosen by position in the menu list, so reordering the menu changes which
        // action each test runs.
        shadowOf(menu).clickOnItem(item);
        // Runs work the click posted to the main looper, such as finishing or sending a broadcast,
        // before the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String info(ServiceActivity activity) {
        return ((TextView) activity.findViewById(ViewIds.infoText)).getText().toString();
    }

    @Test
    public void wrongPinIsRefusedAndStored() {
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.pinCodeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.serviceLayout).getVisibility());
        type(activity, "1", "2", "3", "OK");
        assertEquals("PIN incorrect!", ShadowToast.getTextOfLatestToast());
        // The default of -1 proves a 0 was actually written, not merely left unset.
        assertEquals(0, service.getInt("svc_enabled", -1));
        assertEquals(View.GONE, activity.findViewById(ViewIds.serviceLayout).getVisibility());
        // Ten digits above the int range are a wrong PIN too.
        type(activity, "#", "9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "OK");
        // One toast per OK press: two wrong entries give a count of 2, so the overflowing entry is
        // refused with a toast rather than an exception.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("PIN incorrect!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightPinShowsTheServiceScreen() {
        ServiceActivity activity = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        // The accepted key sequence; the test then expects the flag stored as 1 and the PIN pad
        // swapped for the service layout.
        type(activity, "5", "#", "9", "1", "1", "9", "1", "1", "OK");
        assertEquals(1, service.getInt("svc_enabled", -1));
        assertEquals(View.GONE, activity.findViewById(ViewIds.pinCodeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.serviceLayout).getVisibility());
    }

    @Test
    public void debugAndTestPushAreReturnedAsResults() {
        ServiceActivity debug = unlockedWithMenuItem(0);
        // Menu item 0 is expected to return result code 301 and close the screen; item 1 returns
        // 302.
        assertEquals(301, shadowOf(debug).getResultCode());
        assertTrue(debug.isFinishing());
        assertEquals(302, shadowOf(unlockedWithMenuItem(1)).getResultCode());
    }

    @Test
    public void fingerprintRequestGetsItsReplyShown() {
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(app);
        // Plays the game side: it answers each GET_VK_FINGERPRINT request with a VK_FINGERPRINT
        // broadcast carrying a fixed value.
        BroadcastReceiver game = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                bus.sendBroadcast(new Intent("VK_FINGERPRINT").putExtra("fingerprint", "AB12CD"));
            }
        };
        // Registered before the activity opens, so the request sent from menu item 2 finds it.
        bus.registerReceiver(game, new IntentFilter("GET_VK_FINGERPRINT"));
        ServiceActivity activity = unlockedWithMenuItem(2);
        // Local broadcasts are delivered through the main looper, so a second idle is needed for
        // the reply sent from inside the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Removed so the later broadcast tests only the activities' own listening.
        bus.unregisterReceiver(game);
        assertEquals("AB12CD", info(activity));
        // A paused screen no longer listens; the resumed one still does.
        ServiceActivity paused = Robolectric.buildActivity(ServiceActivity.class).setup().pause().get();
        bus.sendBroadcast(new Intent("VK_FINGERPRINT").putExtra("fingerprint", "EF34"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EF34", info(activity));
        assertNotEquals("EF34", info(paused));
    }

    @Test
    public void stateResetAndTestNotification() {
        // Menu item 3 is expected to write a state dump whose first line is "DEBUG=false".
        assertTrue(info(unlockedWithMenuItem(3)).startsWith("DEBUG=false\n"));

        SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        settings.edit().putString("current_action", "Sale").commit();
        // Menu item 7 finishes the screen and clears the current action; the null default proves
        // it is stored as an empty string rather than removed.
        assertTrue(unlockedWithMenuItem(7).isFinishing());
        assertEquals("", settings.getString("current_action", null));

        // Menu item 6 finishes the screen after posting one notification, read back through its
        // ticker text.
        assertTrue(unlockedWithMenuItem(6).isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Online Game: Test message from service menu!",
                shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
    }
}
