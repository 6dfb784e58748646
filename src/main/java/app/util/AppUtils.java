/*
 * Static, stateless helpers that parse query strings, read the app label, hash package signatures
 * and strings, and check for installed packages or intent handlers. They also turn alternating
 * key/value arguments into maps. toMap feeds createParameters, which wraps the map as VK SDK
 * parameters, and toHex formats the signature digests.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vk.sdk.api.VKParameters;

public class AppUtils {
    /**
     * Splits "a=1&b=2" into {a=1, b=2}. Returns null, not an empty map, when query is null. A
     * repeated key keeps its last value; a key with no value gets "".
     */
    public static Map<String, String> parseQuery(String query) {
        if (query == null) { return null; }
        Map<String, String> map;
        // An empty query yields one pair, mapping key "" to "". A pair like "a=b=c" keeps only
        // "b".
        String[] pairs = query.split("&");
        map = new HashMap<>(pairs.length);
        for (String pair : pairs) {
            String[] keyAndValue = pair.split("=");
            map.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
        }
        return map;
    }

    public static String getAppLabel(Context context) {
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            // A null ApplicationInfo gives "(unknown)"; any exception, such as an unknown package,
            // gives null.
            return (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        } catch (Exception ignore) { return null; }
    }

    public static String[] getSignatureHashes(Context context, String packageName) {
        try {
            if (context != null && context.getPackageManager() != null) {
                // Each signature is hashed separately, giving one uppercase hex string per
                // signature; a null context or any failure returns null.
                Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                String[] hashes = new String[signatures.length];
                int i = 0;
                for (Signature signature : signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    hashes[i++] = toHex(md.digest());
                }
                return hashes;
            }
        } catch (Exception ignore) { }
        return null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) { installed = false; }
        return installed;
    }

    public static boolean isActionHandled(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        // True when at least one activity accepts an implicit Intent with this action under
        // MATCH_DEFAULT_ONLY.
        return (pm.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    public static Map<String, Object> toMap(Object... keyValue) {
        Map<String, Object> map = new LinkedHashMap<>(keyValue.length / 2);
        // Pairs with a null on either side or a non-String key are skipped, and an odd trailing
        // argument is dropped. A repeated key overwrites the value but keeps its first position.
        // Example: toMap("a", 1, 2, "x", "b", null, "c") gives {a=1}.
        for (int i = 0; i + 1 < keyValue.length; i += 2) {
            if (keyValue[i] == null || keyValue[i + 1] == null) { continue; }
            if (keyValue[i] instanceof String) { map.put((String)keyValue[i], keyValue[i + 1]); }
        }
        return map;
    }

    public static String md5(String input) {
        String md5 = "";

        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // between platforms.
            digest.update(input.getBytes());

            final byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF maps a negative byte into 0..255, and padding keeps two
                // digits: 0x0A gives "a", padded to "0a".
                String h = Integer.toHexString(aMessageDigest & 0xFF);
                while (h.length() < 2) { h = "0" + h; }
                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) { }

        return md5;
    }

    public static VKParameters createParameters(Object... keyValue) {
        return new VKParameters(toMap(keyValue));
    }

    ///////////////////////////////////////////////////////////////////
    // Private methods
    private static String toHex(byte[] bytes) {
        // Signum 1 reads the bytes as a non-negative number, and two digits per byte keep leading
        // zeros: a 20-byte digest uses "%040X".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }
}
