// Stand-in for the OK (Odnoklassniki) SDK: its state. Nothing signs in by itself and nothing
// reaches the network. Authorization requests are recorded; the sign-in result, the stored tokens
// and the REST replies are what a test's own call set, else an error.
package ru.ok.android.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OkStandIn {
    /** Request code of the authorization screen the stand-in stands for. */
    public static final int AUTH_REQUEST_CODE = 22890;

    public static final List<String> authRequests = new ArrayList<>();
    public static final List<String> calls = new ArrayList<>();
    public static final List<JSONObject> sentNotes = new ArrayList<>();
    static final Map<String, List<String>> replies = new HashMap<>();
    static JSONObject authResult;
    static JSONObject tokens;

    private OkStandIn() { }

    /** Test call: the next authorization signs in with this access token. */
    public static void signInNext(String accessToken, String sessionSecret) throws org.json.JSONException {
        authResult = new JSONObject().put("access_token", accessToken).put("session_secret_key", sessionSecret);
    }

    /** Test call: the next call of this REST method answers with this text (queued in order). */
    public static void reply(String method, String response) {
        List<String> queue = replies.get(method);
        if (queue == null) {
            queue = new ArrayList<>();
            replies.put(method, queue);
        }
        queue.add(response);
    }

    public static void reset() {
        authRequests.clear();
        calls.clear();
        sentNotes.clear();
        replies.clear();
        authResult = null;
        tokens = null;
    }
}
