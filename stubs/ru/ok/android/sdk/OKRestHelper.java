// Stand-in for the OK SDK's REST helper: sdkInit tells whether the SDK session is ready (tokens
// are stored); sdkSendNote records the note and succeeds when a test queued a "sdk.sendNote"
// reply.
package ru.ok.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

public class OKRestHelper {
    public OKRestHelper(Odnoklassniki sdk) {
    }

    public boolean sdkInit(Context context) {
        return OkStandIn.tokens != null;
    }

    public boolean sdkSendNote(JSONObject note, OkListener listener) throws org.json.JSONException {
        OkStandIn.sentNotes.add(note);
        List<String> queue = OkStandIn.replies.get("sdk.sendNote");
        if (queue == null || queue.isEmpty()) {
            listener.onError("No reply for sdk.sendNote");
            return false;
        }
        listener.onSuccess(new JSONObject(queue.remove(0)));
        return true;
    }
}
