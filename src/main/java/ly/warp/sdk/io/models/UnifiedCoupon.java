/*
 * Parses one JSON object from the server into a coupon group: barcode and created are kept as
 * strings, and the coupons array goes through CouponList. The expiration date is not read from the
 * JSON but set later through setExpirationDate.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Supermarket coupons combined under one barcode.
 */
public class UnifiedCoupon implements Serializable {

    private final String barcode, created;
    private final CouponList coupons;
    /**
     * Null until setExpirationDate is called.
     */
    private Date expirationDate;

    public UnifiedCoupon(JSONObject json) {
        barcode = json.optString("barcode");
        created = json.optString("created");
        coupons = new CouponList(json.optJSONArray("coupons"));
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCreated() {
        return created;
    }

    public CouponList getCoupons() {
        return coupons;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
