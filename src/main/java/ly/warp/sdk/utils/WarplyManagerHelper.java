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

    private static CouponList sCouponList = new CouponList();
    private static CouponList sCouponRedeemedList = new CouponList();
    private static ArrayList<Couponset> sCouponsetsDeals = new ArrayList<>();
    private static LoyaltyBadge sLoyaltyBadge;
    private static ArrayList<UnifiedCoupon> sMarketCoupons = new ArrayList<>();
    private static CouponList sSmCouponsList = new CouponList();
    private static Consumer sConsumer;
    private static String sShowVouchersBanner = "";
    private static List<?> sActiveDFYCoupons = new ArrayList<>();
    private static List<?> sActiveBoxCoupons = new ArrayList<>();
    private static float sDealsCouponsSum = 0;
    private static MarketPassDetailsModel sMarketPassDetails;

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
        for (Coupon coupon : coupons) {
            boolean supermarket = Couponset.TYPE_SUPERMARKET.equals(coupon.getCouponset().getType());
            if (coupon.getStatus() == 1) {
                if (!supermarket) {
                    active.add(coupon);
                }
            } else if (coupon.getStatus() == 0) {
                redeemed.add(coupon);
                if (!supermarket) {
                    loyalty += Float.parseFloat(coupon.getDiscount());
                }
            }
            if (supermarket && !dealUuids.contains(coupon.getCouponsetUuid())) {
                dealUuids.add(coupon.getCouponsetUuid());
                deals.add(coupon.getCouponset());
            }
        }
        sCouponList = active;
        sCouponRedeemedList = redeemed;
        sCouponsetsDeals = deals;
        sLoyaltyBadge = new LoyaltyBadge(loyalty);
    }

    public static void setUnifiedCoupons(ArrayList<UnifiedCoupon> unifiedCoupons, CouponList singleCoupons) {
        sMarketCoupons = unifiedCoupons;
        sSmCouponsList = singleCoupons;
    }

    public static void setConsumer(Context context, Consumer consumer) {
        sConsumer = consumer;
        WarpUtils.setUserTag(context, consumer.getUserTag());
        WarpUtils.setUserNonTelco(context, consumer.isNonTelco());
    }

    public static CouponList getCouponList() {
        return sCouponList;
    }

    public static CouponList getCouponRedeemedList() {
        return sCouponRedeemedList;
    }

    public static ArrayList<Couponset> getCouponsetsDeals() {
        return sCouponsetsDeals;
    }

    public static LoyaltyBadge getLoyaltyBadge() {
        return sLoyaltyBadge;
    }

    public static ArrayList<UnifiedCoupon> getMarketCouponsList() {
        return sMarketCoupons;
    }

    public static ArrayList<UnifiedCoupon> getMarketCoupons() {
        return sMarketCoupons;
    }

    public static CouponList getSmCouponsList() {
        return sSmCouponsList;
    }

    public static Consumer getConsumer() {
        return sConsumer;
    }

    public static String getUserTag(Context context) {
        return WarpUtils.getUserTag(context);
    }

    public static String getShowVouchersBanner() {
        return sShowVouchersBanner;
    }

    public static void setShowVouchersBanner(String showVouchersBanner) {
        sShowVouchersBanner = showVouchersBanner;
    }

    public static void clearShowVouchersBanner() {
        sShowVouchersBanner = "";
    }

    public static List<?> getActiveDFYCoupons() {
        return sActiveDFYCoupons;
    }

    public static void setActiveDFYCoupons(List<?> activeDFYCoupons) {
        sActiveDFYCoupons = activeDFYCoupons;
    }

    public static List<?> getActiveBoxCoupons() {
        return sActiveBoxCoupons;
    }

    public static void setActiveBoxCoupons(List<?> activeBoxCoupons) {
        sActiveBoxCoupons = activeBoxCoupons;
    }

    public static float getDealsCouponsSum() {
        return sDealsCouponsSum;
    }

    public static void setDealsCouponsSum(float dealsCouponsSum) {
        sDealsCouponsSum = dealsCouponsSum;
    }

    public static MarketPassDetailsModel getMarketPassDetails() {
        return sMarketPassDetails;
    }

    public static void setMarketPassDetails(MarketPassDetailsModel marketPassDetails) {
        sMarketPassDetails = marketPassDetails;
    }

    /** With check, false when the device has no active network (no connection); without, true. */
    public static boolean noInternetDialog(Context context, boolean check) {
        if (!check) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetwork() != null;
    }

    /** Tells the user there is no connection. */
    public static void noInternetDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cos_dlg_no_internet_title)
                .setMessage(R.string.cos_dlg_no_internet)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** The supermarkets' campaign page. */
    public static String openSupermarketCampaign(Context context) {
        return WarplyProperty.getBaseURL(context) + "/campaign/supermarkets";
    }

    /** The questionnaire page under the base URL. */
    public static String openQuestionnaire() {
        return WarplyProperty.getBaseURL(Warply.getWarplyContext()) + "/questionnaire";
    }
}
