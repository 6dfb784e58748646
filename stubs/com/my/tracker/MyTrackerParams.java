// Stand-in for the MyTracker SDK: user params that keep what is set.
package com.my.tracker;

public class MyTrackerParams {
    public String customUserId;
    public String lang;

    public MyTrackerParams setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }

    public MyTrackerParams setLang(String lang) {
        this.lang = lang;
        return this;
    }
}
