/*
 * Checks that TrackerEvent keeps its type, time, sent flag and parameters through toJson and the
 * JSON constructor, and that its time is counted in whole seconds.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerEventTest {
    @Test
    public void jsonRoundTripKeepsEverythingAsStrings() {
        // Of the three puts, the one with a null key is dropped and the null value comes back as
        // an empty string, which leaves two parameters.
        TrackerEvent event = new TrackerEvent("level").putParam("level", "3").putParam("empty", null).putParam(null, "x");
        event.sent = true;
        TrackerEvent copy = new TrackerEvent(event.toJson());
        assertEquals("level", copy.type);
        assertEquals(event.time, copy.time);
        assertTrue(copy.sent);
        assertEquals(2, copy.params.size());
        assertEquals("3", copy.params.getString("level"));
        assertEquals("", copy.params.getString("empty"));
    }

    @Test
    public void eventTimeIsTheCurrentSecond() {
        long now = System.currentTimeMillis() / 1000;
        // One second of slack covers the clock crossing a second boundary between the two
        // readings.
        assertTrue(Math.abs(new TrackerEvent("visit").time - now) <= 1);
    }
}
