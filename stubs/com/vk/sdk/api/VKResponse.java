// Stand-in for the VK SDK's API response: the JSON and its text.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public String responseString;

    VKResponse(JSONObject json) {
        this.json = json;
        responseString = json.toString();
    }
}
