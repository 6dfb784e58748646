// Stand-in for the OK SDK's REST helper: c = SDK session ready (when tokens are stored),
// d = send a note (recorded; succeeds when a test queued a "sdk.sendNote" reply).
package y1;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

public class a_2 {
    public a_2(b_2 sdk) {
    }

    public boolean c(Context context) {
        return OkStandIn.tokens != null;
    }

    public boolean d(JSONObject note, e_2 listener) throws org.json.JSONException {
        OkStandIn.sentNotes.add(note);
        List<String> queue = OkStandIn.replies.get("sdk.sendNote");
        if (queue == null || queue.isEmpty()) {
            listener.a("No reply for sdk.sendNote");
            return false;
        }
        listener.b(new JSONObject(queue.remove(0)));
        return true;
    }
}
