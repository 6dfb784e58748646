// Stand-in for the OK SDK's listener.
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {
    void onError(String error);

    void onSuccess(JSONObject json);
}
