package app.analytics;

/**
 * Per-source tracker settings; every string field defaults to empty rather than null.
 */
public class TrackerConfig {
    public int source;
    public String appId = "";
    public String appKey = "";
    public String userId = "";
    public String deviceId = "";
    public String clientVersion = "";

    public TrackerConfig(int source){
        this.source = source;
    }

    public boolean hasValidAppId(){
        // Accepts only one to six digits with no leading zero, so "0", "012" and "1234567" fail
        // and "42" passes.
        boolean result = appId != null && appId != "" && appId.matches("[1-9][0-9]{0,5}");
        return result;
    }

    public String sourceName(){
        return sourceNameOf(source);
    }

    /**
     * Any code other than 1 or 2 maps to "default".
     */
    public static String sourceNameOf(int source){
        String sourceStr;
        switch (source){
            case 1:
                sourceStr = "google";
                break;
            case 2:
                sourceStr = "adjust";
                break;
            default:
                sourceStr = "default";
                break;
        }
        return sourceStr;
    }

}
