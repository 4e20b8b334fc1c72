/*
 * Builds one Coupon per element of a JSON array. A null array gives an empty list.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;

import java.util.ArrayList;

public class CouponList extends ArrayList<Coupon> {

    public CouponList() {
    }

    public CouponList(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            add(new Coupon(json.optJSONObject(i)));
        }
    }
}
