// The server stand-in's market pass endpoint (see PlatformServer). Seed: "market_pass" {barcode, supermarkets: [{logo}]},
// and the wallet seed of WalletEndpoints. Rule: the pass's total discount is the sum of the discounts of the user's
// redeemed (status 0) coupons of "supermarket" couponsets; a user with no "market_pass" is refused (404).
package platform;

import org.json.JSONObject;

public class MarketPassEndpoints {

    static void install(PlatformServer server) {
        server.route("/market_pass", body -> {
            if (!server.state().has("market_pass")) {
                throw new PlatformServer.Refused(404, "no market pass");
            }
            double total = 0;
            for (int i = 0; i < server.list("coupons").length(); i++) {
                JSONObject coupon = WalletEndpoints.expand(server, server.list("coupons").getJSONObject(i));
                if (coupon.getInt("status") == 0 && "supermarket".equals(coupon.getJSONObject("couponset").optString("type"))) {
                    total += coupon.getDouble("discount");
                }
            }
            return new JSONObject(server.state().getJSONObject("market_pass").toString()).put("total_discount", total);
        });
    }
}
