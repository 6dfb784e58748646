/*
 * Tests EventManager with ApiStub as its server: drops before a usable init, restoring the
 * persisted events_cache, the parameters and order of requests, retrying after a network failure
 * as against dropping after an API error, and the local broadcast of server feedback. Every test
 * builds a new manager on the Robolectric application. Sending does not happen on the test thread,
 * so tests poll an event's sent flag or api's request count.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private ApiStub api;
    private Context context;
    private EventManager manager;

    @Before
    public void setUp() throws Exception {
        api = new ApiStub();
        context = RuntimeEnvironment.getApplication();
        manager = new EventManager(context);
    }

    @After
    public void tearDown() {
        // The worker is stopped before api is closed, so it is no longer sending when the endpoint
        // goes away.
        manager.stopWorker();
        api.close();
    }

    /**
     * Polls every 20 ms for up to 20 seconds. The long limit leaves room for the retry delay that
     * networkFailureRetriesAndApiErrorDrops waits through.
     */
    private void waitSent(TrackerEvent event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!event.sent && System.currentTimeMillis() < end) { Thread.sleep(20); }
        assertTrue(event.type + " sent", event.sent);
    }

    @Test
    public void eventsBeforeInitAreDropped() {
        manager.sendEvent(new TrackerEvent("visit"));
        assertTrue(manager.events.isEmpty());
        manager.init(api.url(), "", "secret");
        manager.sendEvent(new TrackerEvent("visit"));
        assertTrue(manager.events.isEmpty());
    }

    @Test
    public void cachedEventsAreRestoredAndSentOldestFirstWithBaseParams() throws Exception {
        JSONArray cache = new JSONArray();
        cache.put(new TrackerEvent("install").putParam("n", "1").toJson());
        cache.put(new TrackerEvent("visit").putParam("n", "2").toJson());
        // commit writes synchronously, so the two cached events are present when init restores
        // them into events.
        manager.prefs.edit().putString("events_cache", cache.toString()).commit();
        // A null base value still goes out, as an empty lang. A guid set on the event itself
        // ("own") takes precedence over the base guid g-1.
        manager.addBaseParam("guid", "g-1").addBaseParam("lang", null);
        manager.init(api.url(), "tracker", "secret");
        assertEquals(2, manager.events.size());

        TrackerEvent level = new TrackerEvent("level").putParam("guid", "own");
        manager.sendEvent(level);
        waitSent(level);

        // The two restored events go first, in their stored order, and the new level event goes
        // third.
        assertEquals(3, api.requests.size());
        assertEquals("install", api.requests.get(0).params.get("event"));
        assertEquals("visit", api.requests.get(1).params.get("event"));
        ApiStub.Request last = api.requests.get(2);
        // The second init argument becomes the request path, and the action is always track.
        assertEquals("/tracker/", last.path);
        assertEquals("track", last.params.get("action"));
        assertEquals("level", last.params.get("event"));
        assertEquals("own", last.params.get("guid"));
        assertEquals("", last.params.get("lang"));
        // The time param is the event's own creation time, not the time of sending.
        assertEquals(String.valueOf(level.time), last.params.get("time"));
        assertTrue(last.params.containsKey("sig"));
        // Sent events leave the persisted cache.
        assertEquals("[]", manager.prefs.getString("events_cache", null));
    }

    @Test
    public void networkFailureRetriesAndApiErrorDrops() throws Exception {
        // Replies are used in arrival order: bad's request gets an HTTP 200 carrying error_code 3,
        // and good's request gets a bare 502.
        api.reply(200, "{\"error_code\":\"3\",\"error_str\":\"Unknown event\"}");
        api.reply(502, "");
        manager.init(api.url(), "tracker", "secret");
        TrackerEvent bad = new TrackerEvent("bad");
        manager.sendEvent(bad);
        TrackerEvent good = new TrackerEvent("good");
        manager.sendEvent(good);
        // Returns once two requests have arrived, one attempt for each event.
        api.await(2);
        // The API error dropped "bad"; the network failure keeps "good" for a retry.
        assertTrue(bad.sent);
        assertFalse(good.sent);
        // After the failure, good is the one entry left in the persisted cache.
        assertEquals(1, new JSONArray(manager.prefs.getString("events_cache", "")).length());
        waitSent(good);
        // The third request is the retry of good.
        assertEquals(3, api.requests.size());
        assertEquals("good", api.requests.get(2).params.get("event"));
    }

    @Test
    public void feedbackIsBroadcastWithTheFieldsTheServerNames() throws Exception {
        List<Intent> received = new ArrayList<>();
        // Feedback goes through LocalBroadcastManager, so only an in-process receiver on this
        // action sees it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter("EVENT_MANAGER_FEEDBACK"));
        // The feedback field names the keys to pass on, separated by commas. The empty name
        // between the commas gives no extra, and "other" is not named, so it must not reach the
        // intent.
        api.reply(200, "{\"error_code\":\"0\",\"feedback\":\"process,,rate_requests_limit\",\"process\":\"reset\",\"rate_requests_limit\":\"3\",\"other\":\"x\"}");
        manager.init(api.url(), "tracker", "secret");
        TrackerEvent visit = new TrackerEvent("visit");
        manager.sendEvent(visit);
        waitSent(visit);
        long end = System.currentTimeMillis() + 5000;
        // Local broadcasts are delivered on the main looper, so the loop idles it while the sender
        // finishes on its own thread.
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals("visit", intent.getStringExtra("event"));
        assertEquals("process,,rate_requests_limit", intent.getStringExtra("feedback"));
        assertEquals("reset", intent.getStringExtra("process"));
        assertEquals("3", intent.getStringExtra("rate_requests_limit"));
        assertNull(intent.getStringExtra("other"));
    }
}
