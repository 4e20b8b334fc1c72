/*
 * Every field is static, so the wallet exists once per process and is lost when the process ends,
 * except for the user tag and non-telco flag that setConsumer also writes through WarpUtils. Each
 * setter replaces a whole reference, and each getter hands back the stored object itself, so a
 * caller that changes a returned list changes what every screen reads. setCoupons derives four
 * fields from one list, and the remaining fields hold whatever callers set. The last methods check
 * connectivity, show the no-connection dialog and build page addresses from the manifest base URL.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.LoyaltyBadge;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.io.models.UnifiedCoupon;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's wallet as the screens read it: the fetches of WarplyManager fill it, and the host
 * app hands in the data of its own services through the setters.
 */
public class WarplyManagerHelper {

    /**
     * The lists start empty, so their getters return an empty list rather than null before the
     * first fetch; mLoyaltyBadge, mConsumer and mMarketPassDetails stay null until set.
     */
    private static CouponList mCouponList = new CouponList();
    private static CouponList mCouponRedeemedList = new CouponList();
    private static ArrayList<Couponset> mCouponsetsDeals = new ArrayList<>();
    private static LoyaltyBadge mLoyaltyBadge;
    private static ArrayList<UnifiedCoupon> mMarketCoupons = new ArrayList<>();
    private static CouponList mSmCouponsList = new CouponList();
    private static Consumer mConsumer;
    private static String mShowVouchersBanner = "";
    private static List<?> mActiveDFYCoupons = new ArrayList<>();
    private static List<?> mActiveBoxCoupons = new ArrayList<>();
    private static float mDealsCouponsSum = 0;
    private static MarketPassDetailsModel mMarketPassDetails;

    /**
     * Sorts the user's coupons: the active ones that are not supermarket ones (the active supermarket
     * coupons come with the unified fetch), the redeemed ones, the supermarket couponsets, and the
     * loyalty badge (the discount redeemed from coupons that are not supermarket ones).
     */
    public static void setCoupons(CouponList coupons) {
        CouponList active = new CouponList();
        CouponList redeemed = new CouponList();
        ArrayList<Couponset> deals = new ArrayList<>();
        ArrayList<String> dealUuids = new ArrayList<>();
        float loyalty = 0;
        // Example: A is active and not supermarket; B is redeemed and not supermarket, with
        // discount "2.5"; C is a redeemed supermarket coupon of couponset X; D is an active
        // supermarket coupon of X. They give active [A], redeemed [B, C], deals [X] once and a
        // loyalty of 2.5. A status other than 0 or 1 lands in neither list.
        for (Coupon coupon : coupons) {
            // getCouponset() is dereferenced for every coupon, so each coupon must have a
            // couponset.
            boolean supermarket = Couponset.TYPE_SUPERMARKET.equals(coupon.getCouponset().getType());
            if (coupon.getStatus() == 1) {
                if (!supermarket) {
                    active.add(coupon);
                }
            } else if (coupon.getStatus() == 0) {
                redeemed.add(coupon);
                if (!supermarket) {
                    // Float.parseFloat throws on a discount that is null or not a number; the
                    // throw ends the method before the fields below are assigned, so the previous
                    // wallet stays.
                    loyalty += Float.parseFloat(coupon.getDiscount());
                }
            }
            // A supermarket couponset is added whatever the coupon's status; the uuid list keeps
            // each couponset once, using the couponset object of its first coupon.
            if (supermarket && !dealUuids.contains(coupon.getCouponsetUuid())) {
                dealUuids.add(coupon.getCouponsetUuid());
                deals.add(coupon.getCouponset());
            }
        }
        mCouponList = active;
        mCouponRedeemedList = redeemed;
        mCouponsetsDeals = deals;
        mLoyaltyBadge = new LoyaltyBadge(loyalty);
    }

    public static void setUnifiedCoupons(ArrayList<UnifiedCoupon> unifiedCoupons, CouponList singleCoupons) {
        mMarketCoupons = unifiedCoupons;
        mSmCouponsList = singleCoupons;
    }

    /**
     * consumer must not be null; its user tag and non-telco flag are also saved to preferences, so
     * they outlive the process, unlike mConsumer.
     */
    public static void setConsumer(Context context, Consumer consumer) {
        mConsumer = consumer;
        WarpUtils.setUserTag(context, consumer.getUserTag());
        WarpUtils.setUserNonTelco(context, consumer.isNonTelco());
    }

    public static CouponList getCouponList() {
        return mCouponList;
    }

    public static CouponList getCouponRedeemedList() {
        return mCouponRedeemedList;
    }

    public static ArrayList<Couponset> getCouponsetsDeals() {
        return mCouponsetsDeals;
    }

    public static LoyaltyBadge getLoyaltyBadge() {
        return mLoyaltyBadge;
    }

    /**
     * Returns the same list as getMarketCoupons.
     */
    public static ArrayList<UnifiedCoupon> getMarketCouponsList() {
        return mMarketCoupons;
    }

    public static ArrayList<UnifiedCoupon> getMarketCoupons() {
        return mMarketCoupons;
    }

    public static CouponList getSmCouponsList() {
        return mSmCouponsList;
    }

    public static Consumer getConsumer() {
        return mConsumer;
    }

    /**
     * Reads from preferences rather than mConsumer, so it has an answer after a restart even
     * before getConsumer has a value.
     */
    public static String getUserTag(Context context) {
        return WarpUtils.getUserTag(context);
    }

    public static String getShowVouchersBanner() {
        return mShowVouchersBanner;
    }

    public static void setShowVouchersBanner(String showVouchersBanner) {
        mShowVouchersBanner = showVouchersBanner;
    }

    /**
     * Resets the banner to its starting value.
     */
    public static void clearShowVouchersBanner() {
        mShowVouchersBanner = "";
    }

    public static List<?> getActiveDFYCoupons() {
        return mActiveDFYCoupons;
    }

    public static void setActiveDFYCoupons(List<?> activeDFYCoupons) {
        mActiveDFYCoupons = activeDFYCoupons;
    }

    public static List<?> getActiveBoxCoupons() {
        return mActiveBoxCoupons;
    }

    public static void setActiveBoxCoupons(List<?> activeBoxCoupons) {
        mActiveBoxCoupons = activeBoxCoupons;
    }

    public static float getDealsCouponsSum() {
        return mDealsCouponsSum;
    }

    public static void setDealsCouponsSum(float dealsCouponsSum) {
        mDealsCouponsSum = dealsCouponsSum;
    }

    public static MarketPassDetailsModel getMarketPassDetails() {
        return mMarketPassDetails;
    }

    public static void setMarketPassDetails(MarketPassDetailsModel marketPassDetails) {
        mMarketPassDetails = marketPassDetails;
    }

    /** With check, false when the device has no active network (no connection); without, true. */
    public static boolean noInternetDialog(Context context, boolean check) {
        if (!check) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork returns null when there is no default network, for example in airplane
        // mode; an active network does not prove the internet is reachable.
        return manager.getActiveNetwork() != null;
    }

    /** Tells the user there is no connection. */
    public static void noInternetDialog(Context context) {
        // The context must be an Activity with an AppCompat theme, as the androidx AlertDialog
        // requires; the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.cos_dlg_no_internet_title)
                .setMessage(R.string.cos_dlg_no_internet)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** The supermarkets' campaign page. */
    public static String openSupermarketCampaign(Context context) {
        // Builds the address from the manifest BaseURL on each call: a base of X gives
        // X/campaign/supermarkets.
        return WarplyProperty.getBaseURL(context) + "/campaign/supermarkets";
    }

    /** The questionnaire page under the base URL. */
    public static String openQuestionnaire() {
        // Unlike openSupermarketCampaign, it takes no context and uses the context Warply holds.
        return WarplyProperty.getBaseURL(Warply.getWarplyContext()) + "/questionnaire";
    }
}
