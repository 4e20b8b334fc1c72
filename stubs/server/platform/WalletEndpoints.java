// The server stand-in's wallet endpoints (see PlatformServer). Seed: "merchants" [{uuid, ...}],
// "couponsets" [{uuid, name, type, merchant_uuid}], "coupons" [{coupon, couponset, discount, status, expiration}]
// (status 1 active, 0 redeemed), "unified_coupons" [{barcode, transaction_uuid, created, coupons: [codes]}],
// "consumer" {uuid, profile_metadata: {user_tag, nonTelco}}.
// Rules: a coupon is answered with its couponset, the couponset's name and merchant, and the transaction uuid of
// the unified coupon that holds it; the active single supermarket coupons are the active coupons of
// "supermarket" couponsets that no unified coupon holds.
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletEndpoints {

    static void install(PlatformServer server) {
        server.route("/coupons", body -> {
            JSONArray coupons = new JSONArray();
            for (int i = 0; i < server.list("coupons").length(); i++) {
                coupons.put(expand(server, server.list("coupons").getJSONObject(i)));
            }
            return coupons;
        });
        server.route("/unified_coupons", body -> {
            JSONArray unified = new JSONArray();
            JSONArray single = new JSONArray();
            for (int i = 0; i < server.list("unified_coupons").length(); i++) {
                JSONObject item = server.list("unified_coupons").getJSONObject(i);
                JSONArray coupons = new JSONArray();
                for (int j = 0; j < item.getJSONArray("coupons").length(); j++) {
                    coupons.put(expand(server, find(server.list("coupons"), "coupon", item.getJSONArray("coupons").getString(j))));
                }
                unified.put(new JSONObject(item.toString()).put("coupons", coupons));
            }
            for (int i = 0; i < server.list("coupons").length(); i++) {
                JSONObject coupon = expand(server, server.list("coupons").getJSONObject(i));
                if (isSingleSupermarket(coupon)) {
                    single.put(coupon);
                }
            }
            return new JSONObject().put("unified", unified).put("single", single);
        });
        server.route("/consumer", body -> {
            if (!server.state().has("consumer")) {
                throw new PlatformServer.Refused(404, "no consumer");
            }
            return server.state().getJSONObject("consumer");
        });
    }

    /** An active coupon of a supermarket couponset that no unified coupon holds. */
    public static boolean isSingleSupermarket(JSONObject expanded) throws JSONException {
        return expanded.getInt("status") == 1 && expanded.optString("transaction_uuid").isEmpty()
                && "supermarket".equals(expanded.getJSONObject("couponset").optString("type"));
    }

    /** The coupon with its couponset, name, merchant and the transaction uuid of its unified coupon. */
    public static JSONObject expand(PlatformServer server, JSONObject coupon) throws JSONException {
        JSONObject set = find(server.list("couponsets"), "uuid", coupon.getString("couponset"));
        JSONObject expanded = new JSONObject(coupon.toString())
                .put("couponset", set)
                .put("name", set.optString("name"))
                .put("merchant_uuid", set.optString("merchant_uuid"))
                .putOpt("merchant", find(server.list("merchants"), "uuid", set.optString("merchant_uuid")));
        for (int i = 0; i < server.list("unified_coupons").length(); i++) {
            JSONObject unified = server.list("unified_coupons").getJSONObject(i);
            JSONArray codes = unified.getJSONArray("coupons");
            for (int j = 0; j < codes.length(); j++) {
                if (codes.getString(j).equals(coupon.getString("coupon"))) {
                    expanded.put("transaction_uuid", unified.getString("transaction_uuid"));
                }
            }
        }
        return expanded;
    }

    public static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
