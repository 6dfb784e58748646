/*
 * Feeds install-referrer intents to InstallReceiver and captures the "INSTALL_RECEIVER" local
 * broadcast it sends, checking how the utm_ fields become extras: campaign to channel, source to
 * extra, term to url, content to friend and medium to source. The capturing receiver is registered
 * on the application's LocalBroadcastManager before each test. receive() idles the main looper
 * because local broadcasts are delivered from it.
 */
package net.valsarex.onlinegamewithbillingml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every captured broadcast; receive returns only the first one.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter("INSTALL_RECEIVER"));
    }

    private Intent receive(Intent install) {
        new InstallReceiver().onReceive(context, install);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the receiver sent no broadcast at all.
        return received.isEmpty() ? null : received.get(0);
    }

    @Test
    public void utmFieldsBecomeExtras() {
        // The referrer is URL-encoded once: %3D is "=", %26 is "&" and %0A a trailing newline,
        // which the test expects to be gone from the last value, "banner".
        Intent intent = receive(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                "utm_campaign%3D1234%26utm_source%3Dsite%26utm_term%3Dpage%26utm_content%3Dfriend7%26utm_medium%3Dbanner%0A"));
        assertEquals("1234", intent.getStringExtra("channel"));
        assertEquals("site", intent.getStringExtra("extra"));
        assertEquals("page", intent.getStringExtra("url"));
        assertEquals("friend7", intent.getStringExtra("friend"));
        assertEquals("banner", intent.getStringExtra("source"));
        assertFalse(intent.hasExtra("appbrain"));
    }

    @Test
    public void brokenEscapeKeepsTheReferrerAsItCame() {
        // "50%" is an invalid escape, so decoding fails; the expected result keeps the raw text,
        // with "%" still in the channel.
        Intent intent = receive(new Intent().putExtra("referrer", "utm_campaign=50%&utm_source=site"));
        assertEquals("50%", intent.getStringExtra("channel"));
        assertEquals("site", intent.getStringExtra("extra"));
    }

    @Test
    public void appbrainInstallGetsOnlyTheDefaultChannel() {
        Intent intent = receive(new Intent().putExtra("referrer", "utm_campaign=55&utm_source=appbrain&utm_term=t"));
        // For this source value the campaign 55 is replaced by the fixed channel "216", a flag
        // extra of "1" is added, and the source and term fields are dropped.
        assertEquals("216", intent.getStringExtra("channel"));
        assertEquals("1", intent.getStringExtra("appbrain"));
        assertFalse(intent.hasExtra("extra"));
        assertFalse(intent.hasExtra("url"));
    }

    @Test
    public void noReferrerSendsNothing() {
        // Without a referrer extra nothing is broadcast, so receive returns null.
        assertEquals(null, receive(new Intent("com.android.vending.INSTALL_REFERRER")));
        assertTrue(received.isEmpty());
    }
}
