/*
 * Each constructor takes a different model type and stores it in the matching field, leaving the
 * other seventeen null; the getters return the fields as they are. A subscriber finds out which
 * event arrived by testing the getters for null. Because every constructor has its own parameter
 * type, new WarplyEventBusManager(null) does not compile, as the call is ambiguous. A null passed
 * through a typed variable does compile, though, and yields an event whose getters all return
 * null.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.ActiveBoxCouponEventModel;
import ly.warp.sdk.io.models.ActiveDFYCouponEventModel;
import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.CouponsEventModel;
import ly.warp.sdk.io.models.HealthEventModel;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.RefreshUnifiedCouponsEventModel;
import ly.warp.sdk.io.models.RefreshVouchersEventModel;
import ly.warp.sdk.io.models.RewardsCouponsEventModel;
import ly.warp.sdk.io.models.UnifiedCouponsEventModel;
import ly.warp.sdk.io.models.VouchersActivityEventModel;
import ly.warp.sdk.io.models.VouchersFetchedEventModel;
import ly.warp.sdk.io.models.VouchersServiceUnavailableEventModel;
import ly.warp.sdk.io.models.WarplyDealsAnalysisEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;

/**
 * The one event posted on EventBus between the SDK's parts and the host app: it carries one of
 * the event models, and the getter of that model is the only one that is not null.
 */
public class WarplyEventBusManager {

    /**
     * Eighteen fields, one per event model; there are no setters, so an event's model cannot be
     * swapped after construction.
     */
    private LoyaltySDKFirebaseEventModel firebaseEvent;
    private WarplyWebviewCallbackEventModel webviewCallback;
    private WarplyWebviewActivityCallbackEventModel webviewActivityCallback;
    private WarplyPacingEventModel pacing;
    private HealthEventModel health;
    private QuestionnaireEventModel questionnaire;
    private CouponEventModel coupon;
    private CouponsEventModel couponsAdded;
    private UnifiedCouponsEventModel unifiedCouponsAdded;
    private RefreshUnifiedCouponsEventModel refreshUnifiedCouponsAdded;
    private RefreshVouchersEventModel refreshVouchersEventModel;
    private VouchersFetchedEventModel vouchersFetched;
    private VouchersServiceUnavailableEventModel vouchersServiceUnavailableEventModel;
    private RewardsCouponsEventModel rewardsCouponsEventModel;
    private WarplyDealsAnalysisEventModel dealsAnalysis;
    private VouchersActivityEventModel vouchersActivity;
    private ActiveDFYCouponEventModel activeDFYCoupon;
    private ActiveBoxCouponEventModel activeBoxCoupon;

    /**
     * Each model type maps to exactly one field, so adding an event model means adding a field, a
     * constructor and a getter together.
     */
    public WarplyEventBusManager(LoyaltySDKFirebaseEventModel firebaseEvent) {
        this.firebaseEvent = firebaseEvent;
    }

    /**
     * This model and WarplyWebviewActivityCallbackEventModel have the same fields; the static type
     * at the call site picks the constructor, and with it the getter that returns the model.
     */
    public WarplyEventBusManager(WarplyWebviewCallbackEventModel webviewCallback) {
        this.webviewCallback = webviewCallback;
    }

    public WarplyEventBusManager(WarplyWebviewActivityCallbackEventModel webviewActivityCallback) {
        this.webviewActivityCallback = webviewActivityCallback;
    }

    /**
     * The pacing model carries only its visible flag.
     */
    public WarplyEventBusManager(WarplyPacingEventModel pacing) {
        this.pacing = pacing;
    }

    public WarplyEventBusManager(HealthEventModel health) {
        this.health = health;
    }

    public WarplyEventBusManager(QuestionnaireEventModel questionnaire) {
        this.questionnaire = questionnaire;
    }

    public WarplyEventBusManager(CouponEventModel coupon) {
        this.coupon = coupon;
    }

    public WarplyEventBusManager(CouponsEventModel couponsAdded) {
        this.couponsAdded = couponsAdded;
    }

    /**
     * The unified-coupons model has no fields, so this event signals by its presence alone; the
     * same holds for the vouchers-fetched, vouchers-service-unavailable and vouchers-activity
     * models.
     */
    public WarplyEventBusManager(UnifiedCouponsEventModel unifiedCouponsAdded) {
        this.unifiedCouponsAdded = unifiedCouponsAdded;
    }

    public WarplyEventBusManager(RefreshUnifiedCouponsEventModel refreshUnifiedCouponsAdded) {
        this.refreshUnifiedCouponsAdded = refreshUnifiedCouponsAdded;
    }

    public WarplyEventBusManager(RefreshVouchersEventModel refreshVouchersEventModel) {
        this.refreshVouchersEventModel = refreshVouchersEventModel;
    }

    /**
     * Test getVouchersFetched() != null to detect this event; the model itself carries nothing to
     * read.
     */
    public WarplyEventBusManager(VouchersFetchedEventModel vouchersFetched) {
        this.vouchersFetched = vouchersFetched;
    }

    public WarplyEventBusManager(VouchersServiceUnavailableEventModel vouchersServiceUnavailableEventModel) {
        this.vouchersServiceUnavailableEventModel = vouchersServiceUnavailableEventModel;
    }

    public WarplyEventBusManager(RewardsCouponsEventModel rewardsCouponsEventModel) {
        this.rewardsCouponsEventModel = rewardsCouponsEventModel;
    }

    /**
     * The deals-analysis model carries its pressed flag, read after checking that
     * getDealsAnalysis() is not null.
     */
    public WarplyEventBusManager(WarplyDealsAnalysisEventModel dealsAnalysis) {
        this.dealsAnalysis = dealsAnalysis;
    }

    public WarplyEventBusManager(VouchersActivityEventModel vouchersActivity) {
        this.vouchersActivity = vouchersActivity;
    }

    public WarplyEventBusManager(ActiveDFYCouponEventModel activeDFYCoupon) {
        this.activeDFYCoupon = activeDFYCoupon;
    }

    public WarplyEventBusManager(ActiveBoxCouponEventModel activeBoxCoupon) {
        this.activeBoxCoupon = activeBoxCoupon;
    }

    /**
     * Each getter returns the stored model itself, so a subscriber that changes it changes what
     * every other subscriber of the same posted event sees.
     */
    public LoyaltySDKFirebaseEventModel getLoyaltySDKFirebaseEvent() {
        return firebaseEvent;
    }

    /**
     * Non-null only for events built from a WarplyWebviewCallbackEventModel.
     */
    public WarplyWebviewCallbackEventModel getWebviewCallback() {
        return webviewCallback;
    }

    /**
     * Non-null only for events built from a WarplyWebviewActivityCallbackEventModel, even though
     * its fields match those behind getWebviewCallback.
     */
    public WarplyWebviewActivityCallbackEventModel getWebviewActivityCallback() {
        return webviewActivityCallback;
    }

    public WarplyPacingEventModel getPacing() {
        return pacing;
    }

    public HealthEventModel getHealth() {
        return health;
    }

    public QuestionnaireEventModel getQuestionnaire() {
        return questionnaire;
    }

    public CouponEventModel getCoupon() {
        return coupon;
    }

    public CouponsEventModel getCouponsAdded() {
        return couponsAdded;
    }

    /**
     * Returns a model with no data; only whether the result is null matters.
     */
    public UnifiedCouponsEventModel getUnifiedCouponsAdded() {
        return unifiedCouponsAdded;
    }

    public RefreshUnifiedCouponsEventModel getRefreshUnifiedCouponsAdded() {
        return refreshUnifiedCouponsAdded;
    }

    public RefreshVouchersEventModel getRefreshVouchersEventModel() {
        return refreshVouchersEventModel;
    }

    /**
     * Returns a model with no data; only whether the result is null matters.
     */
    public VouchersFetchedEventModel getVouchersFetched() {
        return vouchersFetched;
    }

    /**
     * Returns a model with no data; only whether the result is null matters.
     */
    public VouchersServiceUnavailableEventModel getVouchersServiceUnavailableEventModel() {
        return vouchersServiceUnavailableEventModel;
    }

    public RewardsCouponsEventModel getRewardsCouponsEventModel() {
        return rewardsCouponsEventModel;
    }

    /**
     * Non-null only for the deals-analysis event; its isPressed() gives the flag.
     */
    public WarplyDealsAnalysisEventModel getDealsAnalysis() {
        return dealsAnalysis;
    }

    public VouchersActivityEventModel getVouchersActivity() {
        return vouchersActivity;
    }

    public ActiveDFYCouponEventModel getActiveDFYCoupon() {
        return activeDFYCoupon;
    }

    public ActiveBoxCouponEventModel getActiveBoxCoupon() {
        return activeBoxCoupon;
    }
}
