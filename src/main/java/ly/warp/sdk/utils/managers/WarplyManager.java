package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsEventModel;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.models.RefreshUnifiedCouponsEventModel;
import ly.warp.sdk.io.models.TelematicsHistory;
import ly.warp.sdk.io.models.TripMetrics;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.models.UnifiedCouponsEventModel;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;

import org.greenrobot.eventbus.EventBus;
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

    /**
     * Failure codes the client sets itself. onFailure also gets the HTTP codes and the server's
     * own statuses next to these.
     */
    public static final int NO_CONNECTION = -1;
    public static final int BAD_RESPONSE = -2;

    /**
     * A cached pool gives each request a thread at once, so requests run side by side and may
     * complete in any order.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The parser runs on the worker thread, which keeps parsing off the main thread. Only the
     * receiver call is posted to the main thread.
     */
    public static <T> void request(String path, JSONObject body, ResultParser<T> parser, CallbackReceiver<T> receiver) {
        final Context context = Warply.getWarplyContext();
        final String url = WarplyProperty.getBaseURL(context) + path;
        mExecutor.execute(() -> {
            int code;
            T result = null;
            try {
                JSONObject answer = post(url, body);
                // A missing or non-numeric status reads as 0 and goes to onFailure like any status
                // other than 1.
                code = answer.optInt("status");
                if (code == 1) {
                    // If parsing fails after status 1, the answer becomes BAD_RESPONSE with no
                    // result.
                    result = parser.parse(answer.opt("result"));
                }
            } catch (HttpError e) {
                code = e.code;
            } catch (IOException e) {
                // Any other I/O failure, including the connect and read timeouts set in post,
                // counts as NO_CONNECTION.
                code = NO_CONNECTION;
            } catch (JSONException | ClassCastException e) {
                code = BAD_RESPONSE;
            }
            // Final copies for the main-thread lambda.
            final int status = code;
            final T parsed = result;
            mMainHandler.post(() -> {
                if (status == 1) {
                    receiver.onSuccess(parsed);
                } else {
                    receiver.onFailure(status);
                }
            });
        });
    }

    /**
     * The user's coupons with their couponsets and merchants; fills the wallet lists and tells the
     * screens that the coupons were added.
     */
    public static void getUserCouponsWithCouponsets(final CallbackReceiver<CouponList> receiver) {
        request("/coupons", new JSONObject(), result -> new CouponList((JSONArray) result), new Relay<CouponList>(receiver) {
            @Override
            public void onSuccess(CouponList result) {
                // The wallet lists are filled before the event is posted, so screens that react to
                // it read the new coupons.
                WarplyManagerHelper.setCoupons(result);
                EventBus.getDefault().post(new WarplyEventBusManager(new CouponsEventModel()));
                receiver.onSuccess(result);
            }
        });
    }

    /**
     * The user's supermarket coupons: the unified ones and the active single ones that can still
     * be combined.
     */
    public static void getUnifiedCouponsDeals(final CallbackReceiver<ArrayList<UnifiedCoupon>> receiver) {
        request("/unified_coupons", new JSONObject(), result -> (JSONObject) result, new Relay<JSONObject>(receiver) {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing "unified" array gives an empty list rather than a failure.
                ArrayList<UnifiedCoupon> unified = new ArrayList<>();
                JSONArray unifiedJson = result.optJSONArray("unified");
                for (int i = 0; unifiedJson != null && i < unifiedJson.length(); i++) {
                    unified.add(new UnifiedCoupon(unifiedJson.optJSONObject(i)));
                }
                WarplyManagerHelper.setUnifiedCoupons(unified, new CouponList(result.optJSONArray("single")));
                // Stored first, for the same reason as in getUserCouponsWithCouponsets.
                EventBus.getDefault().post(new WarplyEventBusManager(new UnifiedCouponsEventModel()));
                receiver.onSuccess(unified);
            }
        });
    }

    public static void getConsumer(final CallbackReceiver<Consumer> receiver) {
        request("/consumer", new JSONObject(), result -> new Consumer((JSONObject) result), new Relay<Consumer>(receiver) {
            @Override
            public void onSuccess(Consumer result) {
                WarplyManagerHelper.setConsumer(Warply.getWarplyContext(), result);
                receiver.onSuccess(result);
            }
        });
    }

    /** The merchants with these uuids; with shops, also their shops (the merchants whose parent they are). */
    public static void getMerchantsMultilingual(boolean withShops, ArrayList<String> uuids, CallbackReceiver<MerchantList> receiver) {
        getMerchants("uuids", uuids, withShops, receiver);
    }

    /** The merchants of these categories and their shops. */
    public static void getMerchantsMultilingual(ArrayList<String> categoryUuids, CallbackReceiver<MerchantList> receiver) {
        getMerchants("categories", categoryUuids, true, receiver);
    }

    private static void getMerchants(String key, ArrayList<String> uuids, boolean withShops, CallbackReceiver<MerchantList> receiver) {
        // The body carries the list under the given key ("uuids" or "categories") and the flag
        // under "shops".
        request("/merchants", body(key, new JSONArray(uuids), "shops", withShops), result -> new MerchantList((JSONArray) result), receiver);
    }

    /** Combines the active single supermarket coupons with these codes into one unified coupon. */
    public static void createUnifiedCoupon(JSONArray couponCodes, final CallbackReceiver<JSONObject> receiver) {
        request("/unified_coupons/create", body("coupons", couponCodes), result -> (JSONObject) result, new Relay<JSONObject>(receiver) {
            @Override
            public void onSuccess(JSONObject result) {
                // The receiver gets the new coupon before the refresh event is posted.
                receiver.onSuccess(result);
                EventBus.getDefault().post(new WarplyEventBusManager(new RefreshUnifiedCouponsEventModel()));
            }
        });
    }

    /** Cancels the unified coupon of this transaction; its coupons are single again. Gives how many. */
    public static void cancelUnifiedCoupon(String transactionUuid, CallbackReceiver<Integer> receiver) {
        // The count must parse as an Integer. Any other JSON value fails the cast and is reported
        // as BAD_RESPONSE.
        request("/unified_coupons/cancel", body("transaction_uuid", transactionUuid), result -> (Integer) result, receiver);
    }

    /**
     * The user's campaigns, kept as Warply's last received campaigns; within the request's cache
     * time the kept list is answered without asking the server.
     */
    public static void getInbox(WarplyInboxRequest request, final CallbackReceiver<CampaignList> receiver) {
        final WarplyPreferences preferences = new WarplyPreferences(Warply.getWarplyContext());
        final CampaignList cached = Warply.INSTANCE.getLastReceivedCampaigns();
        // The kept list is fresh while less than the interval has passed since the last save. With
        // an interval of 60000 ms and a save 45000 ms ago, the kept list is answered.
        if (cached != null && System.currentTimeMillis() - preferences.getInboxLastCachedTimeStamp() < request.getCacheUpdateInterval()) {
            // Posted rather than called, so a kept answer reaches the receiver on the main thread
            // after this method returns, as a server answer does.
            mMainHandler.post(() -> receiver.onSuccess(cached));
            return;
        }
        request("/campaigns", new JSONObject(), result -> new CampaignList((JSONArray) result), new Relay<CampaignList>(receiver) {
            @Override
            public void onSuccess(CampaignList result) {
                Warply.INSTANCE.setLastReceivedCampaigns(result);
                // Only a successful answer restarts the cache time. A failed one leaves the kept
                // list and its time as they were.
                preferences.saveInboxLastCachedTimeStamp(System.currentTimeMillis());
                receiver.onSuccess(result);
            }
        });
    }

    /** Posts the counted steps not sent yet; those of a failed post are counted again. */
    public static void sendSteps(Context context) {
        // The application context, so the pending callback holds no activity.
        final Context app = context.getApplicationContext();
        final int steps = WarpUtils.getSteps(app);
        // Nothing counted, nothing sent.
        if (steps <= 0) {
            return;
        }
        // Zeroed before posting, so steps counted meanwhile build up from 0. On failure the sent
        // count is added back on top: 120 sent, 30 counted meanwhile and a failure leave 150.
        WarpUtils.setSteps(app, 0);
        // Any result is accepted; only a failure matters here.
        request("/steps", body("steps", steps), result -> result, new CallbackReceiver<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(int errorCode) {
                WarpUtils.setSteps(app, WarpUtils.getSteps(app) + steps);
            }
        });
    }

    /** The user's market pass (barcode, total discount, supermarkets); fills WarplyManagerHelper.getMarketPassDetails. */
    public static void getMarketPassDetails(final CallbackReceiver<MarketPassDetailsModel> receiver) {
        request("/market_pass", new JSONObject(), result -> new MarketPassDetailsModel((JSONObject) result), new Relay<MarketPassDetailsModel>(receiver) {
            @Override
            public void onSuccess(MarketPassDetailsModel result) {
                WarplyManagerHelper.setMarketPassDetails(result);
                receiver.onSuccess(result);
            }
        });
    }

    /** Uploads a recorded trip's records; the result is the number of new trips the server kept. */
    public static void sendAccelerationDataToServer(JSONArray records, CallbackReceiver<Integer> receiver) {
        // The count follows the same Integer rule as cancelUnifiedCoupon.
        request("/telematics/trips/add", body("records", records), result -> (Integer) result, receiver);
    }

    public static void getTelematicsHistory(CallbackReceiver<ArrayList<TelematicsHistory>> receiver) {
        request("/telematics/trips", new JSONObject(), result -> {
            JSONArray trips = (JSONArray) result;
            ArrayList<TelematicsHistory> history = new ArrayList<>();
            for (int i = 0; i < trips.length(); i++) {
                // One trip that isn't a JSON object fails the whole list with BAD_RESPONSE.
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

    /** A request body of these keys and values. */
    private static JSONObject body(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(body);
    }

    /** Posts on the calling thread; gives the result of an answer with status 1, else throws. */
    static Object requestNow(String path, JSONObject body) throws IOException, JSONException {
        JSONObject answer = post(WarplyProperty.getBaseURL(Warply.getWarplyContext()) + path, body);
        if (answer.optInt("status") != 1) {
            throw new IOException("status " + answer.optInt("status"));
        }
        return answer.opt("result");
    }

    private static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s to connect and 20 s between reads; going over either throws an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 counts. Any other code, including other 2xx ones, ends the call with that
            // code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                // The answer is decoded as UTF-8 whatever charset the server names. An empty or
                // non-object body throws JSONException.
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, so a failed request still releases the connection.
            connection.disconnect();
        }
    }

    /**
     * Turns the answer's "result" into T on the worker thread. A JSONException or
     * ClassCastException thrown here is reported as BAD_RESPONSE.
     */
    public interface ResultParser<T> {
        T parse(Object result) throws JSONException;
    }

    /** Fills the SDK's state from a result before handing it on; a failure is handed on as it is. */
    private abstract static class Relay<T> implements CallbackReceiver<T> {
        /**
         * A wildcard, since the wrapped receiver's type can differ from T, as in
         * getUnifiedCouponsDeals, where a JSONObject becomes a list.
         */
        private final CallbackReceiver<?> mReceiver;

        Relay(CallbackReceiver<?> receiver) {
            mReceiver = receiver;
        }

        @Override
        public void onFailure(int errorCode) {
            mReceiver.onFailure(errorCode);
        }
    }

    /**
     * Carries a non-200 HTTP code out of post; as an IOException it fits post's signature.
     */
    private static class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
