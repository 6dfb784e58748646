/*
 * Decides once whether debug output is on. It matches device identifiers against an embedded list
 * of tagged IDs and, failing that, checks the app's debuggable flag. resolveId fills the shared
 * static ID fields that isDebugEnabled then reads. init must supply a Context before the first
 * isDebugEnabled call, because that result is cached.
 */
package app.debugid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class AppLog {

    public static String androidId = "";
    public static String deviceId = "";
    public static String serial = "";
    public static String id = "";
    public static boolean verbose = false;
    public static boolean debugEnabled = false;

    /**
     * Set by the first isDebugEnabled call, so later calls return false at once instead of
     * repeating the lookup.
     */
    public static boolean debugChecked = false;
    private static Context appContext = null;

    public static boolean isDebugEnabled() {

        if (debugEnabled) {
            return true;
        }
        if (debugChecked) {
            return false;
        }

        debugChecked = true;

        try {
            // A failure here is only logged, and the matching below runs on whatever the ID fields
            // then hold.
            resolveId();
        } catch (Exception e) {
            Log.e("WSK:DEBUG", "EXCEPTION: " + e.getMessage());
            Log.w("WSK:DEBUG", "WARNING: Exception in getID()");
        }

        String licensedDeviceIDs = "(AID:4fe0fc8c8b339433)(AID:bdc5c1a84ae4753c)(BID:0fea25320405)(AID:9774d56d682e549c)(DID:354043043679432)(AID:8a79bb4ac923b3e0)(DID:359590041422616)(AID:bfbab968e57b746f)(AID:ae334e0d823363ef)(DID:354497064431562)(BID:3204db1439a381dd)(AID:02f7f58b23618fd9)";

        // Each ID needs at least 8 characters and matches when the list contains its tag followed
        // by the ID; the closing parenthesis is not part of the match.
        if (androidId.length() >= 8 && licensedDeviceIDs.contains("(AID:" + androidId)) {
            debugEnabled = true;
        }

        if (deviceId.length() >= 8 && licensedDeviceIDs.contains("(DID:" + deviceId)) {
            debugEnabled = true;
        }

        if (serial.length() >= 8 && licensedDeviceIDs.contains("(BID:" + serial)) {
            debugEnabled = true;
        }

        if (debugEnabled) {
            Log.i("WSK:DEBUG", "Debug enabled by ID!");
            return true;
        }

        // Reached only when no ID matched; a debuggable app also enables debugging, and the result
        // is kept in debugEnabled.
        if (appContext != null) {
            ApplicationInfo applicationInfo = appContext.getApplicationInfo();
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.i("WSK:DEBUG", "Debug enabled by application flag!");
                debugEnabled = true;
                return true;
            }
        }

        Log.i("WSK:DEBUG", "Debug disabled!");

        return false;
    }

    @SuppressLint("NewApi")
    public static String resolveId() {

        androidId = "";

        if (appContext != null) {
            try {
                androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                Log.e("WSK:DEBUG", "EXCEPTION: " + e.getMessage());
                Log.w("WSK:DEBUG", "WARNING: Can't get ANDROID_ID!");
            }
        }

        if (androidId == null) { androidId = ""; }

        if (verbose) { Log.i("WSK:DEBUG", "AID=" + androidId); }

        deviceId = "";
        if (verbose) { Log.i("WSK:DEBUG", "DID=" + deviceId); }

        serial = "";
        // Build.SERIAL exists from API level 9, which is why the NewApi lint warning is
        // suppressed.
        if (Build.VERSION.SDK_INT >= 9) { serial = Build.SERIAL; }

        if (serial == null) { serial = ""; }

        if (verbose) { Log.i("WSK:DEBUG", "BID=" + serial); }

        id = "";
        // Order of preference is DID, AID, BID. Serial is never null here, so the result is at
        // least "BID:". Example: an empty deviceId and a 16-character androidId give "AID:" plus
        // that ID.
        if (deviceId != null && deviceId.length() >= 8) { id = "DID:" + deviceId; }
        else if (androidId != null && androidId.length() >= 8) { id = "AID:" + androidId; }
        else if (serial != null) { id = "BID:" + serial; }

        if (verbose) { Log.i("WSK:DEBUG", "ID: " + id); }

        return id;
    }

    public static void logException(String tag, String warning, Exception e) {
        // A null exception logs the text "null"; warning must be non-null, and an empty one skips
        // the second line.
        Log.e(tag, "EXCEPTION: " + (e == null ? "null" : e.getMessage()));
        if (warning.length() > 0) { Log.w(tag, "WARNING: " + warning); }
        if (e != null) { e.printStackTrace(); }
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static void init(Context context) {
        // Only the first non-null context is kept.
        if (appContext == null && context != null) {
            appContext = context;
        }
    }
}
