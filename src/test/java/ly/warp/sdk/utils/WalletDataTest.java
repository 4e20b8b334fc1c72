/*
 * Checks that WarplyManager's three wallet fetches fill WarplyManagerHelper's lists, and that a
 * failed fetch leaves them untouched. Each test starts a fresh server from SEED and registers on
 * the default EventBus. receiver() records successes in results and error codes in failures, so
 * the tests wait on those list sizes. SEED is public and is also used by MyRewardsFragmentTest.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WalletDataTest {

    /**
     * org.json accepts the single-quoted strings. Status 1 coupons are treated as active and
     * status 0 as redeemed: G1, S2 and S3 are active, and G2 and S1 are redeemed. S3 is also part
     * of the one unified coupon.
     */
    public static final String SEED = "{'merchants': [{'uuid': 'm1', 'name': 'Market'}],"
            + "'couponsets': [{'uuid': 'sm', 'name': 'Market deal', 'type': 'supermarket', 'merchant_uuid': 'm1'},"
            + " {'uuid': 'gift', 'name': 'Gift', 'type': 'gift', 'merchant_uuid': 'm1'}],"
            + "'coupons': [{'coupon': 'G1', 'couponset': 'gift', 'discount': '5', 'status': 1, 'expiration': '2030-01-01 10:00'},"
            + " {'coupon': 'G2', 'couponset': 'gift', 'discount': '3.5', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'S1', 'couponset': 'sm', 'discount': '2', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'S2', 'couponset': 'sm', 'discount': '1.5', 'status': 1, 'expiration': '2030-02-01 10:00'},"
            + " {'coupon': 'S3', 'couponset': 'sm', 'discount': '1', 'status': 1, 'expiration': '2030-03-01 10:00'}],"
            + "'unified_coupons': [{'barcode': '123456789012', 'transaction_uuid': 't1', 'created': '2026-12-01 10:00:00', 'coupons': ['S3']}],"
            + "'consumer': {'uuid': 'u1', 'profile_metadata': {'user_tag': 'Gold', 'nonTelco': true}}}";

    private PlatformServer server;
    private final List<WarplyEventBusManager> events = new ArrayList<>();
    /**
     * All receivers share this list, so a test waits for its count to rise by one to know the
     * latest fetch succeeded.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();

    /**
     * Generic, so one factory serves the coupon, unified-coupon and consumer fetches alike.
     */
    private <T> CallbackReceiver<T> receiver() {
        return new CallbackReceiver<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onFailure(int errorCode) {
                failures.add(errorCode);
            }
        };
    }

    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        events.add(event);
    }

    @Before
    public void start() throws Exception {
        server = TestHost.start(new JSONObject(SEED));
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Test
    public void fetchesFillTheWallet() throws Exception {
        WarplyManager.getUserCouponsWithCouponsets(receiver());
        TestHost.await(() -> results.size() == 1);
        // the active supermarket coupons S2 and S3 are not in it
        assertEquals(1, WarplyManagerHelper.getCouponList().size());
        // The redeemed list holds G2 and S1, with G2 first.
        assertEquals("G2", WarplyManagerHelper.getCouponRedeemedList().get(0).getCoupon());
        assertEquals(2, WarplyManagerHelper.getCouponRedeemedList().size());
        // The badge value matches G2's discount of 3.5.
        assertEquals(3.5f, WarplyManagerHelper.getLoyaltyBadge().getValue(), 0);
        // Only the supermarket couponset "sm" is listed as a deal set.
        assertEquals("sm", WarplyManagerHelper.getCouponsetsDeals().get(0).getUuid());
        assertEquals(1, WarplyManagerHelper.getCouponsetsDeals().size());
        // The coupon's merchant is resolved through its couponset's merchant_uuid m1 to the
        // merchant named Market.
        assertEquals("Market", WarplyManagerHelper.getCouponList().get(0).getMerchantDetails().getName());
        // The first posted event is the coupons-added one, from the first fetch.
        assertNotNull(events.get(0).getCouponsAdded());

        WarplyManager.getUnifiedCouponsDeals(receiver());
        TestHost.await(() -> results.size() == 2);
        UnifiedCoupon unified = WarplyManagerHelper.getMarketCouponsList().get(0);
        assertEquals("123456789012", unified.getBarcode());
        Coupon member = unified.getCoupons().get(0);
        assertEquals("S3", member.getCoupon());
        // The member coupon S3 carries transaction_uuid t1, taken from the unified entry that
        // contains it.
        assertEquals("t1", member.getTransactionUuid());
        // Active supermarket coupons that belong to no unified coupon: S2 qualifies and S3 does
        // not.
        CouponList single = WarplyManagerHelper.getSmCouponsList();
        assertEquals(1, single.size());
        assertEquals("S2", single.get(0).getCoupon());
        assertNotNull(events.get(1).getUnifiedCouponsAdded());

        WarplyManager.getConsumer(receiver());
        TestHost.await(() -> results.size() == 3);
        assertEquals("Gold", WarplyManagerHelper.getUserTag(RuntimeEnvironment.getApplication()));
        assertEquals(true, WarpUtils.getUserNonTelco(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFailedFetchLeavesTheListsAsTheyWere() throws Exception {
        WarplyManager.getUserCouponsWithCouponsets(receiver());
        TestHost.await(() -> results.size() == 1);
        CouponList before = WarplyManagerHelper.getCouponList();
        // With the server stopped, the next fetch fails with NO_CONNECTION.
        server.stop();

        WarplyManager.getUserCouponsWithCouponsets(receiver());
        TestHost.await(() -> failures.size() == 1);
        assertEquals(WarplyManager.NO_CONNECTION, (int) failures.get(0));
        // The same list object is kept, not a replaced copy, and no second event is posted.
        assertSame(before, WarplyManagerHelper.getCouponList());
        assertEquals(1, events.size());
    }
}
