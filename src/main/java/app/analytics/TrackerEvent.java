/*
 * Holds one analytics event (its type, string parameters, creation time in seconds and sent flag)
 * and converts it to and from the JSON object the event cache stores. New events start unsent and
 * stamped with the current time.
 */
package app.analytics;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import app.debugid.AppLog;
import push.NetworkHelper;

public class TrackerEvent {
    public String type;
    public Bundle params;
    public long time;
    public boolean sent;

    public TrackerEvent(String type){
        this.type = type;
        this.params = new Bundle();
        this.time = NetworkHelper.getTimeSeconds();
        this.sent = false;
    }

    /**
     * A null key is ignored and a null value is stored as an empty string, so every stored
     * parameter is a non-null string. Returns this for chaining.
     */
    public TrackerEvent putParam(String key, String value){
        if(key == null) return this;
        if(value == null) value = "";
        params.putString(key, value);
        return this;
    }

    /**
     * Returns null if building the JSON fails.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        JSONObject jsonParams;
        try {
            jsonParams = new JSONObject();
            for (String key: params.keySet()){
                jsonParams.put(key, params.get(key));
            }
            json = new JSONObject();
            json.put("type", type);
            json.put("time", time);
            json.put("sent", sent);
            json.put("params", jsonParams);
        }
        catch(Exception ex){
            AppLog.logException("ValsarexEvent", "Problem preparing event JSON!", ex);
            json = null;
        }
        return json;
    }

    /**
     * Fields start at defaults and are overwritten as parsing goes, so if parsing fails midway the
     * values read so far are kept. Missing keys give "", 0 and false, and every parameter value is
     * read back as a string.
     */
    public TrackerEvent(JSONObject json){
        type = "";
        params = new Bundle();
        time = NetworkHelper.getTimeSeconds();
        sent = false;
        try {
            type = json.optString("type");
            time = json.optLong("time");
            sent = json.optBoolean("sent");
            JSONObject jsonParams = json.optJSONObject("params");
            JSONArray jsonKeys = jsonParams.names();
            if (jsonKeys != null) {
                for (int i = 0; i < jsonKeys.length(); i++) {
                    String key = jsonKeys.getString(i);
                    String value = jsonParams.optString(key);
                    params.putString(key, value);
                }
            }
        }
        catch(Exception ex){
            AppLog.logException("ValsarexEvent", "{ValsarexEvent} Problem parsing event JSON!", ex);
        }
    }
}
