// Stand-in for the VK SDK's main class, answering from VkStandIn (no network, no sign-in by
// itself).
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public final class VKSdk {
    public enum LoginState {
        LoggedOut, LoggedIn, Pending, Unknown
    }

    private VKSdk() { }

    public static void initialize(Context context) {
        VkStandIn.initialized = true;
    }

    /** Records the login request; the result comes through onActivityResult. */
    public static void login(Activity activity, String... scopes) {
        VkStandIn.logins.add(scopes);
    }

    /** Consumes the login screen's result: the user a test signed in, else a cancel. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VkStandIn.LOGIN_REQUEST_CODE) return false;
        VKAccessToken token = VkStandIn.loginResult;
        VkStandIn.loginResult = null;
        if (token == null) {
            callback.onError(new VKError(VkStandIn.ERROR_CANCELED, "Canceled", "user_denied"));
        } else {
            VkStandIn.session = token;
            callback.onResult(token);
        }
        return true;
    }

    public static void wakeUpSession(Context context, VKCallback<LoginState> callback) {
        callback.onResult(VkStandIn.session != null ? LoginState.LoggedIn : LoginState.LoggedOut);
    }

    public static void logout() {
        VkStandIn.session = null;
    }
}
