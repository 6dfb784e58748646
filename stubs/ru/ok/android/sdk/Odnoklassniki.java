// Stand-in for the OK SDK's main class, answering from OkStandIn (no network, no sign-in by
// itself).
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {
    private static Odnoklassniki instance;

    /** Creates the instance for this app. */
    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        // appId and appKey are ignored here, while the real SDK uses them for its requests.
        instance = new Odnoklassniki();
        return instance;
    }

    /** The instance; it must have been created. */
    public static Odnoklassniki getInstance() {
        if (instance == null) throw new IllegalStateException("OK SDK not created");
        return instance;
    }

    /** Is this the authorization screen's result? */
    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OkStandIn.AUTH_REQUEST_CODE;
    }

    /** The authorization result: the sign-in a test set, else cancelled. */
    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (OkStandIn.authResult == null) {
            listener.onError("Authorization canceled");
        } else {
            OkStandIn.tokens = OkStandIn.authResult;
            OkStandIn.authResult = null;
            listener.onSuccess(OkStandIn.tokens);
        }
        return true;
    }

    /** The stand-in has no other SDK screens. */
    public boolean isActivityRequestViral(int requestCode) {
        return false;
    }

    public boolean onActivityResultResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        return false;
    }

    /** A REST call: the reply a test queued for the method, else an IOException. */
    public String request(String method, Map<String, String> params, EnumSet<OkRequestMode> mode) throws IOException {
        OkStandIn.calls.add(method + " " + (params == null ? "{}" : new TreeMap<>(params)));
        List<String> queue = OkStandIn.replies.get(method);
        if (queue == null || queue.isEmpty()) throw new IOException("No reply for " + method);
        return queue.remove(0);
    }

    /** Checks the stored tokens. */
    public void checkValidTokens(OkListener listener) {
        if (OkStandIn.tokens == null) listener.onError("No valid tokens");
        else listener.onSuccess(OkStandIn.tokens);
    }

    /** Clears the stored tokens. */
    public void clearTokens() {
        OkStandIn.tokens = null;
    }

    /** Records an authorization request; the result comes through onActivityResult. */
    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        // This stub starts no screen, unlike the real SDK, which opens its authorization activity.
        OkStandIn.authRequests.add(redirectUri + " " + String.join(",", scopes));
    }
}
