// Stand-in for the VK SDK's full user model, read from the JSON it is given: b = the JSON,
// c = id, d = first name, e = last name, h = 50 px photo, i = 100 px photo.
package n1;

import org.json.JSONObject;

public class u_2 {
    public JSONObject b;
    public long c;
    public String d;
    public String e;
    public String h;
    public String i;

    public u_2(JSONObject json) {
        b = json;
        c = json.optLong("id");
        d = json.optString("first_name");
        e = json.optString("last_name");
        h = json.optString("photo_50");
        i = json.optString("photo_100");
    }
}
