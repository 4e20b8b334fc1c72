package ly.warp.sdk.io.models;

/**
 * What the user has gained from loyalty coupons: the discount of the redeemed ones.
 */
public class LoyaltyBadge {

    private final float value;

    /**
     * The value is fixed at construction; LoyaltyAnalysisActivity shows it with two decimals.
     */
    public LoyaltyBadge(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
