// Stand-in for the VK SDK's error: e = code (-102 cancelled), f = message, g = reason.
package k1;

public class c_2 {
    public int e;
    public String f;
    public String g;

    public c_2(int code, String message, String reason) {
        e = code;
        f = message;
        g = reason;
    }

    @Override
    public String toString() {
        return "VKError " + e + " " + f + " (" + g + ")";
    }
}
