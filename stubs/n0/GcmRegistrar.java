// Stand-in for the Google Cloud Messaging registrar. There is no push service here:
// register always fails with an IOException and unregister does nothing.
package n0;

import android.content.Context;

import java.io.IOException;

public class GcmRegistrar {
    private static GcmRegistrar instance;

    public static synchronized GcmRegistrar getInstance(Context context) {
        if (instance == null) { instance = new GcmRegistrar(); }
        return instance;
    }

    public String register(String senderId) throws IOException {
        throw new IOException("No push service available");
    }

    public void unregister() {
    }
}
