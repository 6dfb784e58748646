// Stand-in for the MyTracker SDK's attribution data.
package com.my.tracker;

public class MyTrackerAttribution {
    private final String deeplink;

    MyTrackerAttribution(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDeeplink() {
        return deeplink;
    }

    @Override
    public String toString() {
        return "MyTrackerAttribution deeplink=" + deeplink;
    }
}
