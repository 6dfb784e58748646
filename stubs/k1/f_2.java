// Stand-in for the VK SDK's API request: it is recorded, and answered on the main thread with the
// reply a test set for its method (VkStandIn.reply), else with an API error. No network.
package k1;

import com.vk.sdk.VkStandIn;

import org.json.JSONObject;

import params.ParameterSet;

public class f_2 {
    public boolean r;
    public boolean s;
    final String method;
    final ParameterSet params;

    /** The request's listener: b = complete, c = error. */
    public abstract static class d_2 {
        public abstract void b(g_2 response);

        public abstract void c(c_2 error);
    }

    public f_2(String method, ParameterSet params) {
        this.method = method;
        this.params = params;
    }

    /** Runs the request; the listener hears back later on the main thread. */
    public void p(final d_2 listener) {
        VkStandIn.requests.add(method + " " + params);
        final JSONObject reply = VkStandIn.replies.get(method);
        VkStandIn.post(() -> {
            if (reply != null) listener.b(new g_2(reply));
            else listener.c(new c_2(VkStandIn.ERROR_API, "No reply for " + method, "stand-in"));
        });
    }
}
