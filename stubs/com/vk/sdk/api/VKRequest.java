// Stand-in for the VK SDK's API request: it is recorded, and answered on the main thread with the
// reply a test set for its method (VkStandIn.reply), else with an API error. No network.
package com.vk.sdk.api;

import com.vk.sdk.VkStandIn;

import org.json.JSONObject;

public class VKRequest {
    // Two request flags the app sets; the stand-in keeps them and does nothing with them.
    public boolean r;
    public boolean s;
    final String method;
    final VKParameters params;

    public abstract static class VKRequestListener {
        public abstract void onComplete(VKResponse response);

        public abstract void onError(VKError error);
    }

    public VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params;
    }

    /** Runs the request; the listener hears back later on the main thread. */
    public void executeWithListener(final VKRequestListener listener) {
        VkStandIn.requests.add(method + " " + params);
        final JSONObject reply = VkStandIn.replies.get(method);
        VkStandIn.post(() -> {
            if (reply != null) listener.onComplete(new VKResponse(reply));
            else listener.onError(new VKError(VkStandIn.ERROR_API, "No reply for " + method, "stand-in"));
        });
    }
}
