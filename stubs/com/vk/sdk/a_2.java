// Stand-in for the VK SDK's access token as the token tracker reports it (a = the token).
package com.vk.sdk;

public class a_2 {
    public String a;
}
