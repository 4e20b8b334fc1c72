/*
 * Reads one coupon from server JSON: its code, name, discount and expiration as text, its status,
 * and its nested couponset and merchant. The expiration text is also parsed with the pattern
 * yyyy-MM-dd HH:mm in the device's default time zone. If it cannot be parsed, the date becomes the
 * moment the object was built. A missing couponset is built from an empty object, so
 * getCouponsetUuid returns an empty string. A missing merchant leaves getMerchantDetails null.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A coupon of the user, with its couponset and merchant. Status 1 is active, 0 redeemed.
 */
public class Coupon implements Serializable {

    private final String coupon, name, discount, expiration, transactionUuid, merchantUuid;
    private final int status;
    private final Couponset couponset;
    private final Merchant merchantDetails;
    private Date expirationDate;

    public Coupon(JSONObject json) {
        coupon = json.optString("coupon");
        name = json.optString("name");
        discount = json.optString("discount");
        status = json.optInt("status");
        expiration = json.optString("expiration");
        try {
            expirationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(expiration);
        } catch (ParseException e) {
            expirationDate = new Date();
        }
        transactionUuid = json.optString("transaction_uuid");
        JSONObject set = json.optJSONObject("couponset");
        couponset = new Couponset(set != null ? set : new JSONObject());
        merchantUuid = json.optString("merchant_uuid");
        JSONObject merchant = json.optJSONObject("merchant");
        merchantDetails = merchant != null ? new Merchant(merchant) : null;
    }

    public String getCoupon() {
        return coupon;
    }

    public String getName() {
        return name;
    }

    public String getDiscount() {
        return discount;
    }

    public int getStatus() {
        return status;
    }

    public String getExpiration() {
        return expiration;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Replaces only the parsed date; getExpiration still returns the original text.
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getTransactionUuid() {
        return transactionUuid;
    }

    public Couponset getCouponset() {
        return couponset;
    }

    public String getCouponsetUuid() {
        return couponset.getUuid();
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public Merchant getMerchantDetails() {
        return merchantDetails;
    }
}
