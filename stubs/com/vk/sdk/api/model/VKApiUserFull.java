// Stand-in for the VK SDK's full user model, read from the JSON it is given.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {
    public JSONObject fields;
    public long id;
    public String first_name;
    public String last_name;
    public String photo_50;
    public String photo_100;

    public VKApiUserFull(JSONObject json) {
        fields = json;
        id = json.optLong("id");
        first_name = json.optString("first_name");
        last_name = json.optString("last_name");
        photo_50 = json.optString("photo_50");
        photo_100 = json.optString("photo_100");
    }
}
