/*
 * Seeds a wallet of redeemed and active coupons, fetches it through WarplyManager, then opens the
 * wallet screens and checks their rows and totals. The active coupons screen lists gifts and opens
 * the coupon info screen. The loyalty screens sum the redeemed discounts. Each test has to call
 * fetchWallet first, because stop uses the server that fetchWallet starts.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    // Redeemed: gifts 3.5 + 1.25; market: S1 (2) and S4 (7) of 'sm', T1 (0.5) of 'sm2'. Active: gift G1, supermarket S2.
    static final String SEED = "{'merchants': [{'uuid': 'm1', 'name': 'Market'}],"
            + "'couponsets': [{'uuid': 'sm', 'name': 'Market deal', 'type': 'supermarket', 'merchant_uuid': 'm1'},"
            + " {'uuid': 'sm2', 'name': 'Fruit deal', 'type': 'supermarket', 'merchant_uuid': 'm1'},"
            + " {'uuid': 'gift', 'name': 'Gift', 'type': 'gift', 'merchant_uuid': 'm1'}],"
            + "'coupons': [{'coupon': 'G1', 'couponset': 'gift', 'discount': '5', 'status': 1, 'expiration': '2030-01-01 10:00'},"
            + " {'coupon': 'G2', 'couponset': 'gift', 'discount': '3.5', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'G3', 'couponset': 'gift', 'discount': '1.25', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'S1', 'couponset': 'sm', 'discount': '2', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'S4', 'couponset': 'sm', 'discount': '7', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'T1', 'couponset': 'sm2', 'discount': '0.5', 'status': 0, 'expiration': '2020-01-01 10:00'},"
            + " {'coupon': 'S2', 'couponset': 'sm', 'discount': '1.5', 'status': 1, 'expiration': '2030-02-01 10:00'}]}";

    private PlatformServer server;

    /**
     * Starts the seeded server and blocks until the coupons callback succeeds, so the screens open
     * on a fetched wallet.
     */
    private void fetchWallet(String seed) throws Exception {
        server = TestHost.start(new JSONObject(seed));
        // A one-element array so the anonymous callback can set a flag that the poll reads.
        final boolean[] done = {false};
        WarplyManager.getUserCouponsWithCouponsets(new SimpleCallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
                done[0] = true;
            }
        });
        TestHost.await(() -> done[0]);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper first so the adapter has bound its rows before they are counted.
     */
    private static RecyclerView rows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rv_wallet_coupons);
    }

    @Test
    public void activeCouponRowOpensItsInfoScreen() throws Exception {
        fetchWallet(SEED);
        Activity active = Robolectric.buildActivity(ActiveCouponsActivity.class).setup().get();
        RecyclerView rows = rows(active);
        // the active supermarket coupon is not among them
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(active).getNextStartedActivity();
        // The only active gift coupon, G1, is passed on by code with the wallet flag set.
        assertEquals("G1", intent.getStringExtra("coupon"));
        assertTrue(intent.getBooleanExtra("isFromWallet", false));

        Activity info = Robolectric.buildActivity(CouponInfoActivity.class, intent).setup().get();
        assertFalse(info.isFinishing());
        assertEquals("G1", text(info, R.id.tv_coupon_code));
        assertEquals("Gift", text(info, R.id.tv_coupon_name));
        active.findViewById(R.id.iv_wallet_coupons_back).performClick();
        assertTrue(active.isFinishing());
    }

    @Test
    public void loyaltyScreensShowWhatTheWalletGained() throws Exception {
        fetchWallet(SEED);
        Activity loyalty = Robolectric.buildActivity(LoyaltyAnalysisActivity.class).setup().get();
        // Gift coupons only: 3.5 + 1.25 = 4.75 from the two redeemed gifts.
        assertEquals("You have gained 4.75 €", text(loyalty, R.id.tv_analysis_value));
        assertEquals("Coupons redeemed: 2", text(loyalty, R.id.tv_analysis_count));
        loyalty.findViewById(R.id.iv_analysis_back).performClick();
        assertTrue(loyalty.isFinishing());

        Activity market = Robolectric.buildActivity(LoyaltyMarketAnalysisActivity.class).setup().get();
        // Redeemed supermarket coupons across both sets: 2 + 7 + 0.5 = 9.5, shown with two
        // decimals.
        assertEquals("You have saved 9.50 €", text(market, R.id.tv_market_analysis_value));
        market.findViewById(R.id.iv_market_analysis_back).performClick();
        assertTrue(market.isFinishing());

        Activity history = Robolectric.buildActivity(LoyaltyHistoryActivity.class).setup().get();
        // The five redeemed coupons (G2, G3, S1, S4, T1) fill the history list, so the empty label
        // stays hidden.
        assertEquals(5, rows(history).getAdapter().getItemCount());
        assertEquals(View.GONE, history.findViewById(R.id.tv_wallet_coupons_empty).getVisibility());
    }
}
