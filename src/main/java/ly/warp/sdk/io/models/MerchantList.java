/*
 * Builds one Merchant per element of a JSON array. A null array gives an empty list.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;

import java.util.ArrayList;

public class MerchantList extends ArrayList<Merchant> {

    public MerchantList() {
    }

    public MerchantList(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            add(new Merchant(json.optJSONObject(i)));
        }
    }
}
