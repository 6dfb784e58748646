/*
 * Checks that the JavaScript bridge turns page calls into Handler messages: event() parses a
 * "action;key=value" string into a Bundle sent as what 103, and prepare/set/set_int/process build
 * up a parameter Bundle sent as what 102.
 */
package net.valsarex.onlinegame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {
    @Test
    public void eventAndProcessReachTheHandler() {
        List<Message> messages = new ArrayList<>();
        // Handled messages are recycled after dispatch, so each is copied with Message.obtain
        // before it is stored.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        JavaScriptInterface js = new JavaScriptInterface(RuntimeEnvironment.getApplication(), handler);

        // Segments split on ";": the first is the action, the rest are key=value pairs, and "flag"
        // with no "=" maps to "".
        js.event("user;level=5;user=77;flag");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(103, messages.get(0).what);
        Bundle event = messages.get(0).getData();
        assertEquals("user", event.getString("action"));
        assertEquals("5", event.getString("level"));
        assertEquals("77", event.getString("user"));
        assertEquals("", event.getString("flag"));

        // prepare() starts a fresh parameter set that set and set_int fill before process sends
        // it.
        js.prepare();
        js.set("item", "gold");
        js.set_int("count", 3);
        js.process("buy");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, messages.get(1).what);
        Bundle process = messages.get(1).getData();
        assertEquals("buy", process.getString("action"));
        assertEquals("gold", process.getString("item"));
        assertEquals(3, process.getInt("count"));
        // Only action, item and count are present: nothing from the earlier event carries into
        // this Bundle.
        assertEquals(3, process.size());
    }
}
