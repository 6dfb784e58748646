// Stand-in for the VK SDK: its state. Nothing signs in by itself and nothing reaches the network.
// Login calls are recorded; the login result, the token changes and the API replies are what a
// test's own call set, else a cancelled login (-102) and an API error.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VkStandIn {
    /** Request code of the login screen the stand-in stands for. */
    public static final int LOGIN_REQUEST_CODE = 0xBE17;
    public static final int ERROR_CANCELED = -102;
    public static final int ERROR_API = -101;

    public static final List<String[]> logins = new ArrayList<>();
    public static final List<String> requests = new ArrayList<>();
    public static final Map<String, JSONObject> replies = new HashMap<>();
    static VKAccessToken loginResult;
    static VKAccessToken session;
    static VKAccessTokenTracker tracker;
    static boolean initialized;

    private VkStandIn() { }

    /** Test call: the next login result is this signed-in user. */
    public static void signInNext(String userId, String accessToken) {
        VKAccessToken token = new VKAccessToken();
        token.userId = userId;
        token.accessToken = accessToken;
        loginResult = token;
    }

    /** Test call: VK answers this API method with this JSON. */
    public static void reply(String method, String json) throws org.json.JSONException {
        replies.put(method, new JSONObject(json));
    }

    /** Test call: the SDK reports a token change (null: the token was invalidated). */
    public static void changeToken(String newToken) {
        VKAccessToken old = new VKAccessToken();
        old.accessToken = session == null ? null : session.accessToken;
        VKAccessToken next = null;
        if (newToken != null) {
            next = new VKAccessToken();
            next.accessToken = newToken;
        }
        if (tracker != null) tracker.onVKAccessTokenChanged(old, next);
    }

    public static void reset() {
        logins.clear();
        requests.clear();
        replies.clear();
        loginResult = null;
        session = null;
    }

    public static void post(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }
}
