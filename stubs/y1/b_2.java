// Stand-in for the OK SDK's main class, answering from OkStandIn (no network, no sign-in by
// itself).
package y1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class b_2 {
    private static b_2 instance;

    /** Creates the instance for this app. */
    public static b_2 f(Context context, String appId, String appKey) {
        instance = new b_2();
        return instance;
    }

    /** The instance; it must have been created. */
    public static b_2 i() {
        if (instance == null) throw new IllegalStateException("OK SDK not created");
        return instance;
    }

    /** Is this the authorization screen's result? */
    public boolean k(int requestCode) {
        return requestCode == OkStandIn.AUTH_REQUEST_CODE;
    }

    /** The authorization result: the sign-in a test set, else cancelled. */
    public boolean r(int requestCode, int resultCode, Intent data, e_2 listener) {
        if (OkStandIn.authResult == null) {
            listener.a("Authorization canceled");
        } else {
            OkStandIn.tokens = OkStandIn.authResult;
            OkStandIn.authResult = null;
            listener.b(OkStandIn.tokens);
        }
        return true;
    }

    /** The stand-in has no other SDK screens. */
    public boolean n(int requestCode) {
        return false;
    }

    public boolean q(int requestCode, int resultCode, Intent data, e_2 listener) {
        return false;
    }

    /** A REST call: the reply a test queued for the method, else an IOException. */
    public String t(String method, Map<String, String> params, EnumSet<f_2> mode) throws IOException {
        OkStandIn.calls.add(method + " " + (params == null ? "{}" : new TreeMap<>(params)));
        List<String> queue = OkStandIn.replies.get(method);
        if (queue == null || queue.isEmpty()) throw new IOException("No reply for " + method);
        return queue.remove(0);
    }

    /** Checks the stored tokens. */
    public void b(e_2 listener) {
        if (OkStandIn.tokens == null) listener.a("No valid tokens");
        else listener.b(OkStandIn.tokens);
    }

    /** Clears the stored tokens. */
    public void e() {
        OkStandIn.tokens = null;
    }

    /** Records an authorization request; the result comes through onActivityResult. */
    public void u(Activity activity, String redirectUri, z1.a_2 authType, String... scopes) {
        OkStandIn.authRequests.add(redirectUri + " " + String.join(",", scopes));
    }
}
