// Stand-in for the Google Cloud Messaging client. There is no push service here:
// register always fails with an IOException and unregister does nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) { instance = new GoogleCloudMessaging(); }
        return instance;
    }

    public String register(String senderId) throws IOException {
        throw new IOException("No push service available");
    }

    public void unregister() {
    }
}
