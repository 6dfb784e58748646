/*
 * Holds one source's referrer fields, checks the channel format and maps numeric source codes to
 * lowercase names.
 */
package app.analytics;

/**
 * Referrer values reported by one source (1 Google, 2 Adjust); every string field defaults to
 * empty rather than null.
 */
public class TrackerConfig {
    public int source;
    public String channel = "";
    public String extra = "";
    public String url = "";
    public String friend = "";
    public String sourceLabel = "";

    public TrackerConfig(int source){
        this.source = source;
    }

    public boolean hasValidChannel(){
        // A valid channel is a number from 1 to 999999 with no leading zero, so "42" passes while
        // "0" and "0123" fail.
        boolean result = channel != null && channel != "" && channel.matches("[1-9][0-9]{0,5}");
        return result;
    }

    public String sourceName(){
        return sourceNameOf(source);
    }

    public static String sourceNameOf(int source){
        String sourceStr;
        // Any code other than 1 or 2 maps to "default".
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
