// Stand-in for the VK SDK's access token: a signed-in user as a test sets it.
package com.vk.sdk;

public class VKAccessToken {
    public String userId;
    public String accessToken;
}
