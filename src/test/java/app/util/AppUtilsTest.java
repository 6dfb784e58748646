/*
 * Exercises the AppUtils helpers under Robolectric: query-string parsing into a map, lowercase MD5
 * hex, key/value varargs turned into a map or VKParameters, and uppercase SHA hashes of a
 * package's signing certificates read from the shadowed package manager.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.vk.sdk.api.VKParameters;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void parseQuerySplitsPairsAndKeepsTheLastValue() {
        // The duplicate key keeps its last value, so "a" maps to "3" rather than "1".
        Map<String, String> map = AppUtils.parseQuery("a=1&b=2&a=3");
        assertEquals("3", map.get("a"));
        assertEquals("2", map.get("b"));
        assertNull(AppUtils.parseQuery(null));
        // A key with no "=" and a key with an empty value both map to the empty string.
        map = AppUtils.parseQuery("flag&a=&b=2");
        assertEquals("", map.get("flag"));
        assertEquals("", map.get("a"));
        assertEquals("2", map.get("b"));
    }

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        // The digest bytes 90 01 50 show why each byte must be padded to two digits: 0x01 has to
        // print as "01", not "1".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtils.md5(""));
    }

    @Test
    public void toMapDropsNullsAndNonStringKeysInOrder() {
        // Arguments are read as pairs: "a"->1 stays, "b"->null is dropped, 2->"c" is dropped for
        // its non-string key, "d"->"x" stays, and the unpaired "odd" is ignored, leaving a then d
        // in insertion order.
        Map<String, Object> map = AppUtils.toMap("a", 1, "b", null, 2, "c", "d", "x", "odd");
        assertEquals(Arrays.asList("a", "d"), Arrays.asList(map.keySet().toArray()));
        VKParameters set = AppUtils.createParameters("user_id", 5L, "text", "hi");
        assertEquals(5L, set.get("user_id"));
        assertEquals("hi", set.get("text"));
    }

    @Test
    public void signatureHashesAreUppercaseShaOfEachCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] cert = {0x01, 0x02, (byte) 0xF0};
        // Gives the app's own package one known certificate, so the expected hash can be computed
        // independently below.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(cert)};
        // "SHA" names SHA-1 in the Java security API; the loop then formats each byte as two
        // uppercase hex digits.
        byte[] digest = MessageDigest.getInstance("SHA").digest(cert);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) { hex.append(String.format("%02X", b)); }
        assertArrayEquals(new String[]{hex.toString()}, AppUtils.getSignatureHashes(context, context.getPackageName()));
        // An unknown package yields null rather than an empty array.
        assertNull(AppUtils.getSignatureHashes(context, "no.such.package"));
    }
}
