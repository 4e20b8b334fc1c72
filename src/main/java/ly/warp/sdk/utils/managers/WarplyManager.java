package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.TelematicsHistory;
import ly.warp.sdk.io.models.TripMetrics;
import ly.warp.sdk.utils.WarplyProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's requests. Each one POSTs JSON to a path under the base URL on a background thread;
 * the server answers {"status": 1, "result": ...}. The receiver is called on the main thread:
 * onSuccess with the parsed result, or onFailure with the HTTP code, the server's status, or
 * NO_CONNECTION when the server can't be reached.
 */
public class WarplyManager {

    public static final int NO_CONNECTION = -1;
    public static final int BAD_RESPONSE = -2;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public interface ResultParser<T> {
        T parse(Object result) throws JSONException;
    }

    public static <T> void request(String path, JSONObject body, ResultParser<T> parser, CallbackReceiver<T> receiver) {
        final Context context = Warply.getWarplyContext();
        final String url = WarplyProperty.getBaseURL(context) + path;
        sExecutor.execute(() -> {
            int code;
            T result = null;
            try {
                JSONObject answer = post(url, body);
                code = answer.optInt("status");
                if (code == 1) {
                    result = parser.parse(answer.opt("result"));
                }
            } catch (HttpError e) {
                code = e.code;
            } catch (IOException e) {
                code = NO_CONNECTION;
            } catch (JSONException | ClassCastException e) {
                code = BAD_RESPONSE;
            }
            final int status = code;
            final T parsed = result;
            sMainHandler.post(() -> {
                if (status == 1) {
                    receiver.onSuccess(parsed);
                } else {
                    receiver.onFailure(status);
                }
            });
        });
    }

    /** Uploads a recorded trip's records; the result is the number of new trips the server kept. */
    public static void sendAccelerationDataToServer(JSONArray records, CallbackReceiver<Integer> receiver) {
        request("/telematics/trips/add", body("records", records), result -> (Integer) result, receiver);
    }

    public static void getTelematicsHistory(CallbackReceiver<ArrayList<TelematicsHistory>> receiver) {
        request("/telematics/trips", new JSONObject(), result -> {
            JSONArray trips = (JSONArray) result;
            ArrayList<TelematicsHistory> history = new ArrayList<>();
            for (int i = 0; i < trips.length(); i++) {
                history.add(new TelematicsHistory(trips.getJSONObject(i)));
            }
            return history;
        }, receiver);
    }

    public static void getTripMetrics(int tripId, CallbackReceiver<TripMetrics> receiver) {
        request("/telematics/metrics", body("trip_id", tripId), result -> new TripMetrics((JSONObject) result), receiver);
    }

    public static void rateTrip(int tripId, boolean positive, CallbackReceiver<Integer> receiver) {
        request("/telematics/rate", body("trip_id", tripId, "positive", positive), result -> (Integer) result, receiver);
    }

    private static JSONObject body(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(body);
    }

    private static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
