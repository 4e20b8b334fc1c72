// Stand-in for the platform's server, which can't be had here: a small HTTP server on 127.0.0.1 and a
// free port, with its state in memory, seeded from the JSON a caller gives. It answers only the
// endpoints the SDK calls, each doing the work the request names; every answer is
// {"status": 1, "result": ...}, or {"status": n} when the request is refused.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlatformServer {

    public interface Endpoint {
        Object handle(JSONObject body) throws JSONException, Refused;
    }

    /** A request the server refuses, answered with its status. */
    public static class Refused extends Exception {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer mHttp;
    private final JSONObject mState;
    private final Map<String, Endpoint> mEndpoints = new HashMap<>();

    public PlatformServer(JSONObject seed) throws IOException {
        mState = seed;
        route("/register", this::register);
        route("/events", this::events);
        WalletEndpoints.install(this);
        MerchantEndpoints.install(this);
        UnifiedEndpoints.install(this);
        WebEndpoints.install(this);
        TelematicsEndpoints.install(this);
        MarketPassEndpoints.install(this);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/", this::serve);
        mHttp.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** The server's state: the seed, with what the requests stored. */
    public JSONObject state() {
        return mState;
    }

    public void route(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    /** Stops taking requests; an answer being written is finished first (up to a second). */
    public void stop() {
        mHttp.stop(1);
    }

    /** Each array of the state under that name, created empty when the seed has none. */
    public JSONArray list(String name) throws JSONException {
        if (!mState.has(name)) {
            mState.put(name, new JSONArray());
        }
        return mState.getJSONArray(name);
    }

    // A new device gets a web id, an api key and client access.
    private Object register(JSONObject body) throws JSONException {
        JSONObject device = new JSONObject()
                .put("app_uuid", body.optString("app_uuid"))
                .put("web_id", UUID.randomUUID().toString())
                .put("api_key", UUID.randomUUID().toString())
                .put("client_id", UUID.randomUUID().toString())
                .put("client_secret", UUID.randomUUID().toString());
        list("devices").put(device);
        return device;
    }

    // Keeps the analytics events it receives; answers how many it took.
    private Object events(JSONObject body) throws JSONException {
        JSONArray events = body.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            list("events").put(events.get(i));
        }
        return events.length();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Endpoint endpoint = mEndpoints.get(exchange.getRequestURI().getPath());
        int code = 200;
        JSONObject answer = new JSONObject();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            if (endpoint == null) {
                code = 404;
            } else {
                JSONObject body = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer.put("status", 1).put("result", endpoint.handle(body));
                }
            }
        } catch (Refused e) {
            answer = new JSONObject(Collections.singletonMap("status", e.status));
        } catch (JSONException | RuntimeException e) {
            code = 400;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Starts the server from a seed file and prints its address. */
    public static void main(String[] args) throws Exception {
        PlatformServer server = new PlatformServer(new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
        System.out.println(server.url());
    }
}
