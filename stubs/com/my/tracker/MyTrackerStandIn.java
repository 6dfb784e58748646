// Stand-in for the MyTracker SDK: what the app handed to it.
package com.my.tracker;

import java.util.ArrayList;
import java.util.List;

public final class MyTrackerStandIn {
    public static final MyTrackerConfig config = new MyTrackerConfig();
    public static final MyTrackerParams params = new MyTrackerParams();
    public static final List<String> events = new ArrayList<>();
    public static String key = "";
    static MyTracker.AttributionListener listener;

    private MyTrackerStandIn() { }

    /** Test call: MyTracker reports an attribution, with a deeplink or null. */
    public static void deliverAttribution(String deeplink) {
        listener.onReceiveAttribution(new MyTrackerAttribution(deeplink));
    }

    public static void reset() {
        events.clear();
    }
}
