// The server stand-in's merchant endpoint (see PlatformServer). Seed: "merchants" [{uuid, parent, category,
// admin_name, name, title, snippet, telephone, address, website, img_preview, latitude, longitude}]; a shop's
// parent is its merchant's uuid; a merchant with no location has no latitude/longitude.
// Rule: "/merchants" answers the merchants named in "uuids" or of a category in "categories", and with "shops"
// also the merchants whose parent is one of those.
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MerchantEndpoints {

    static void install(PlatformServer server) {
        server.route("/merchants", body -> {
            JSONArray all = server.list("merchants");
            List<String> picked = new ArrayList<>();
            JSONArray result = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject merchant = all.getJSONObject(i);
                if (has(body.optJSONArray("uuids"), merchant.optString("uuid")) || has(body.optJSONArray("categories"), merchant.optString("category"))) {
                    picked.add(merchant.optString("uuid"));
                    result.put(merchant);
                }
            }
            for (int i = 0; body.optBoolean("shops") && i < all.length(); i++) {
                JSONObject shop = all.getJSONObject(i);
                if (!picked.contains(shop.optString("uuid")) && picked.contains(shop.optString("parent"))) {
                    result.put(shop);
                }
            }
            return result;
        });
    }

    private static boolean has(JSONArray values, String value) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
