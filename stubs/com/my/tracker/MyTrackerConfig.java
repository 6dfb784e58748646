// Stand-in for the MyTracker SDK: a config that keeps what is set.
package com.my.tracker;

public class MyTrackerConfig {
    public int region;
    public boolean autotrackingPurchaseEnabled = true;
    public int bufferingPeriod;

    public MyTrackerConfig setRegion(int region) {
        this.region = region;
        return this;
    }

    public MyTrackerConfig setAutotrackingPurchaseEnabled(boolean enabled) {
        this.autotrackingPurchaseEnabled = enabled;
        return this;
    }

    public MyTrackerConfig setBufferingPeriod(int seconds) {
        this.bufferingPeriod = seconds;
        return this;
    }
}
