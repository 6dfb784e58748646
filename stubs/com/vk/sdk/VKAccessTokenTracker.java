// Stand-in for the VK SDK's access-token tracker: it reports only a change a test makes
// (VkStandIn.changeToken).
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
    /** The token changed; newToken is null when it was invalidated. */
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        VkStandIn.tracker = this;
    }
}
