// The server stand-in's unified coupon endpoints (see PlatformServer, WalletEndpoints).
// Rules: create combines the given codes, each an active single supermarket coupon, into a new unified coupon
// with a new 12-digit barcode (EAN-13 less its check digit), a new transaction uuid and the time it was made;
// any other code refuses the request. Cancel removes the unified coupon of that transaction, so its coupons are
// single again, and answers how many it held; an unknown transaction is refused.
package platform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class UnifiedEndpoints {

    static void install(PlatformServer server) {
        server.route("/unified_coupons/create", body -> {
            JSONArray codes = body.getJSONArray("coupons");
            for (int i = 0; i < codes.length(); i++) {
                JSONObject coupon = WalletEndpoints.find(server.list("coupons"), "coupon", codes.getString(i));
                if (coupon == null || !WalletEndpoints.isSingleSupermarket(WalletEndpoints.expand(server, coupon))) {
                    throw new PlatformServer.Refused(400, "not an active single supermarket coupon: " + codes.getString(i));
                }
            }
            String barcode;
            do {
                barcode = String.valueOf(ThreadLocalRandom.current().nextLong(100000000000L, 1000000000000L));
            } while (WalletEndpoints.find(server.list("unified_coupons"), "barcode", barcode) != null);
            JSONObject unified = new JSONObject()
                    .put("barcode", barcode)
                    .put("transaction_uuid", UUID.randomUUID().toString())
                    .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("coupons", codes);
            server.list("unified_coupons").put(unified);
            return unified;
        });
        server.route("/unified_coupons/cancel", body -> {
            JSONArray unified = server.list("unified_coupons");
            for (int i = 0; i < unified.length(); i++) {
                if (unified.getJSONObject(i).getString("transaction_uuid").equals(body.getString("transaction_uuid"))) {
                    return ((JSONObject) unified.remove(i)).getJSONArray("coupons").length();
                }
            }
            throw new PlatformServer.Refused(404, "unknown transaction");
        });
    }
}
