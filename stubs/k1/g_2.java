// Stand-in for the VK SDK's API response: a = the JSON, b = its text.
package k1;

import org.json.JSONObject;

public class g_2 {
    public JSONObject a;
    public String b;

    g_2(JSONObject json) {
        a = json;
        b = json.toString();
    }
}
