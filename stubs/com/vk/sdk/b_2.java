// Stand-in for the VK SDK's access-token tracker: it reports only a change a test makes
// (VkStandIn.changeToken).
package com.vk.sdk;

public abstract class b_2 {
    /** The token changed; newToken is null when it was invalidated. */
    public abstract void b(a_2 oldToken, a_2 newToken);

    /** Starts tracking. */
    public void c() {
        VkStandIn.tracker = this;
    }
}
