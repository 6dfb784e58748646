// Stand-in for the OK SDK's listener: a = error, b = success.
package y1;

import org.json.JSONObject;

public interface e_2 {
    void a(String error);

    void b(JSONObject json);
}
