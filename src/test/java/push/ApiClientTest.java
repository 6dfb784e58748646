/*
 * Tests ApiClient against a local ApiStub in the call order configure(base URL, project, secret),
 * setAction, parameter adds, sendRequest, followed by reading success, the error fields and the
 * response values. The signature is checked by recomputing md5 over the project, the sorted
 * "name=value" pairs other than sig, and the secret. The cases cover an empty secret, an API error
 * code, an HTTP 500, a closed server and a non-JSON body.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiStub api;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        api = new ApiStub();
        // A new client per test, so error fields start unset.
        client = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        api.close();
    }

    @Test
    public void signedPostGoesToTheProjectPath() throws Exception {
        api.reply(200, "{\"error_code\":\"0\",\"order_url\":\"http://game.example/o\"}");
        client.configure(api.url(), "proj", "sec");
        client.setAction("purchase");
        // The space must survive form encoding and decoding unchanged.
        client.addStringParam("b", "x y");
        client.addIntParam("a", 1);
        // A null value is expected to be sent as an empty string rather than dropped.
        client.addStringParam("n", null);
        client.sendRequest();

        assertTrue(client.success);
        assertEquals("http://game.example/o", client.getResponseString("order_url"));
        ApiStub.Request request = api.await(1);
        assertEquals("/proj/", request.path);
        Map<String, String> params = request.params;
        List<String> comps = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("sig")) { comps.add(e.getKey() + "=" + e.getValue()); }
        }
        Collections.sort(comps);
        // Example: if only a, action, b, format and n are sent, the signed text is "proj" +
        // "a=1action=purchaseb=x yformat=jsonn=" + "sec".
        assertEquals(ApiClient.md5("proj" + String.join("", comps) + "sec"), params.get("sig"));
        assertEquals("purchase", params.get("action"));
        // format=json is sent although the test never set it.
        assertEquals("json", params.get("format"));
        assertEquals("x y", params.get("b"));
        assertEquals("", params.get("n"));
    }

    @Test
    public void unsignedWithoutSecret() throws Exception {
        client.configure(api.url(), "proj", "");
        client.setAction("log");
        client.sendRequest();
        assertTrue(client.success);
        assertFalse(api.await(1).params.containsKey("sig"));
    }

    @Test
    public void apiErrorThenNon200AndFailureReportNoOldError() throws Exception {
        // Queued in order: the first request gets HTTP 200 carrying error 12, the second gets HTTP
        // 500.
        api.reply(200, "{\"error_code\":\"12\",\"error_str\":\"Bad sig\",\"error_detail\":\"d\"}");
        api.reply(500, "{\"error_code\":\"7\"}");
        client.configure(api.url(), "proj", "sec");
        client.setAction("user");
        client.sendRequest();
        assertFalse(client.success);
        assertEquals(12, client.errorCode);
        assertEquals("Bad sig", client.errorString);
        assertEquals("d", client.errorDetail);

        client.setAction("user");
        client.sendRequest();
        assertFalse(client.success);
        // After the 500 the error fields are reset instead of keeping 12 and "Bad sig", and the
        // earlier response values are cleared too.
        assertEquals(0, client.errorCode);
        assertEquals("", client.errorString);
        assertEquals("", client.getResponseString("error_str"));

        // With the server stopped the third request fails to connect, and the error code still
        // reads 0.
        api.close();
        client.sendRequest();
        assertFalse(client.success);
        assertEquals(0, client.errorCode);
    }

    @Test
    public void unparsableReplyFails() throws Exception {
        api.reply(200, "not json");
        client.configure(api.url(), "proj", "");
        client.setAction("user");
        client.sendRequest();
        assertFalse(client.success);
        // A body that is not JSON counts as a failure with no API error code.
        assertEquals(0, client.errorCode);
    }
}
