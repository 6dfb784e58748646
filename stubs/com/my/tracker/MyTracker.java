// Stand-in for the MyTracker SDK: it records the calls in MyTrackerStandIn and never reaches the
// network. The attribution listener fires only when a test's own call hands it an attribution.
package com.my.tracker;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

public final class MyTracker {
    private MyTracker() { }

    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    public static MyTrackerConfig getTrackerConfig() {
        return MyTrackerStandIn.config;
    }

    public static MyTrackerParams getTrackerParams() {
        return MyTrackerStandIn.params;
    }

    /**
     * Ignored here; MyTracker turns its debug logging on or off.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void setAttributionListener(AttributionListener listener) {
        MyTrackerStandIn.listener = listener;
    }

    public static void initTracker(String key, Application application) {
        MyTrackerStandIn.key = key;
    }

    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String signature) {
        MyTrackerStandIn.events.add("purchase:" + purchaseData.optString("productId"));
    }

    public static void trackEvent(String name) {
        MyTrackerStandIn.events.add(name);
    }

    public static void trackLevelEvent(int level, Map<String, String> params) {
        MyTrackerStandIn.events.add("level:" + level);
    }

    public static void trackRegistrationEvent(String userId) {
        MyTrackerStandIn.events.add("registration:" + userId);
    }

    public static void trackLoginEvent(String userId) {
        MyTrackerStandIn.events.add("login:" + userId);
    }

    /** The deeplink the intent carries, or null. */
    public static String handleDeeplink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data == null ? null : data.toString();
    }
}
