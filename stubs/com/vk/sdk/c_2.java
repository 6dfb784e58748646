// Stand-in for the VK SDK's initializer.
package com.vk.sdk;

import android.content.Context;

public final class c_2 {
    private c_2() { }

    public static void o(Context context) {
        VkStandIn.initialized = true;
    }
}
