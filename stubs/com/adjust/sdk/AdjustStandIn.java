// Stand-in for the Adjust SDK: what the app handed to it. The attribution listener fires only
// when a test's own call hands it an attribution.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class AdjustStandIn {
    public static AdjustConfig config;
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static boolean resumed = false;

    private AdjustStandIn() { }

    /** Test call: Adjust reports this attribution to the app's listener. */
    public static void deliverAttribution(AdjustAttribution attribution) {
        config.listener.onAttributionChanged(attribution);
    }

    public static void reset() {
        events.clear();
        resumed = false;
    }
}
