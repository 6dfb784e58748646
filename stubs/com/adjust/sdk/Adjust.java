// Stand-in for the Adjust SDK: it keeps the config and the tracked events in memory (see
// AdjustStandIn) and never reaches the network.
package com.adjust.sdk;

public final class Adjust {
    private Adjust() { }

    public static void onCreate(AdjustConfig config) {
        AdjustStandIn.config = config;
    }

    public static void trackEvent(AdjustEvent event) {
        AdjustStandIn.events.add(event);
    }

    public static void onPause() {
        AdjustStandIn.resumed = false;
    }

    public static void onResume() {
        AdjustStandIn.resumed = true;
    }
}
