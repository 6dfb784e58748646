/*
 * Each call of the handler runs on the HttpServer's thread. A request whose path is in files gets
 * those bytes; any other GET gets 404. A POST body is parsed as a URL-encoded form into a Request,
 * appended to requests, and answered with the first queued reply whose action matches, or with
 * defaultBody when none does. Tests queue replies with reply() and read traffic through await()
 * and count(), polling because requests arrive from the app's own threads.
 */
package testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP stand-in of the game's API server on 127.0.0.1. It records each POST (path and
 * form fields) and answers with the queued replies in order, then with the default reply.
 */
public class ApiStub implements AutoCloseable {
    public static class Request {
        public String path;
        /**
         * Keeps the body's field order; a repeated field name keeps its last value.
         */
        public Map<String, String> params = new LinkedHashMap<>();
    }

    /**
     * Copy-on-write because the server thread appends while test threads iterate.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {status, body, action}; a null action matches any request.
     */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    private final HttpServer server;
    public String defaultBody = "{\"error_code\":\"0\"}";
    /**
     * Volatile because tests set it while the server thread reads it.
     */
    public volatile long delayMs = 0;
    /** Files served to GET requests by path, e.g. images. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();

    public ApiStub() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            if (file != null) {
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream os = exchange.getResponseBody()) { os.write(file); }
                return;
            }
            if (exchange.getRequestMethod().equals("GET")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Request request = new Request();
            request.path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips fragments without "=" or with an empty name; an empty body splits
                // into one empty fragment, which is skipped.
                if (eq > 0) {
                    request.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            requests.add(request);
            // The request is recorded before the delay, so await can see it while its reply is
            // still held back.
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { }
            Object[] reply = null;
            synchronized (replies) {
                // Searches in queue order, so a reply queued for another action stays queued while
                // a later matching one is used.
                for (Object[] r : replies) {
                    if (r[2] == null || r[2].equals(request.params.get("action"))) { reply = r; break; }
                }
                // When no reply matched, removing null leaves the queue unchanged.
                replies.remove(reply);
            }
            int status = reply == null ? 200 : (Integer) reply[0];
            byte[] out = (reply == null ? defaultBody : (String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // With HttpServer a length of 0 would mean a chunked body, so an empty reply is sent
            // as -1 (no body).
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    /** Base URL to hand to the app: ends with "/", the project is appended by ApiClient. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public ApiStub reply(int status, String body) {
        return reply(null, status, body);
    }

    /** A reply for the next request with this action (any action when null). */
    public ApiStub reply(String action, int status, String body) {
        synchronized (replies) { replies.add(new Object[]{status, body, action}); }
        return this;
    }

    /** Waits until at least count requests have come in. */
    public Request await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (requests.size() < count && System.currentTimeMillis() < end) { Thread.sleep(20); }
        if (requests.size() < count) { throw new AssertionError("expected " + count + " requests, got " + requests.size()); }
        return requests.get(count - 1);
    }

    /** Waits for a request with this action (and, for "track", this event). */
    public Request await(String action, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Request r : requests) {
                if (action.equals(r.params.get("action")) && (event == null || event.equals(r.params.get("event")))) { return r; }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no request " + action + " " + event);
    }

    /**
     * Counts what has arrived so far without waiting.
     */
    public int count(String action, String event) {
        int n = 0;
        for (Request r : requests) {
            if (action.equals(r.params.get("action")) && (event == null || event.equals(r.params.get("event")))) { n++; }
        }
        return n;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) { bos.write(buf, 0, n); }
        return bos.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once without waiting; later connections to the port fail.
        server.stop(0);
    }
}
