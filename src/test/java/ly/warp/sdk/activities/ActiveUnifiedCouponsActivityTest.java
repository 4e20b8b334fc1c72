/*
 * Robolectric tests of the active unified-coupons screen, seeded with two active coupons in one
 * supermarket couponset. Before each test, the unified coupon deals are fetched so the data is in
 * place when the activity is created. Tests tick rows or the choose-all control, activate, and
 * then check what the server recorded under "unified_coupons" and what the screen and its dialogs
 * show.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveUnifiedCouponsActivityTest {

    /**
     * Single-quoted JSON, which the org.json parser accepts; both coupons have status 1, and their
     * expiries decide the row order.
     */
    static final String SEED = "{'couponsets': [{'uuid': 'sm', 'name': 'Market deal', 'type': 'supermarket'}],"
            + "'coupons': [{'coupon': 'S1', 'couponset': 'sm', 'discount': '2', 'status': 1, 'expiration': '2030-02-01 10:00'},"
            + " {'coupon': 'S2', 'couponset': 'sm', 'discount': '1.5', 'status': 1, 'expiration': '2030-03-01 10:00'}]}";

    private PlatformServer server;
    private ActivityController<ActiveUnifiedCouponsActivity> controller;
    private ActiveUnifiedCouponsActivity activity;

    /** Lays the list out so its rows are bound, and gives row i. */
    static View row(RecyclerView list, int i) {
        // A RecyclerView binds children only after measure and layout; exact width and a height of
        // at most 4000 leave room for every row. getChildAt(i) matches adapter position i only
        // while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list.getChildAt(i);
    }

    static void fetchUnified() throws InterruptedException {
        // A one-element array lets the anonymous callback set the flag. Only success is handled,
        // so a failed fetch makes await time out after ten seconds.
        boolean[] done = {false};
        WarplyManager.getUnifiedCouponsDeals(new SimpleCallbackReceiver<ArrayList<UnifiedCoupon>>() {
            @Override
            public void onSuccess(ArrayList<UnifiedCoupon> result) {
                done[0] = true;
            }
        });
        TestHost.await(() -> done[0]);
    }

    @Before
    public void open() throws Exception {
        server = TestHost.start(new JSONObject(SEED));
        fetchUnified();
        controller = Robolectric.buildActivity(ActiveUnifiedCouponsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // The activity is destroyed while the server still answers.
        controller.destroy();
        server.stop();
    }

    @Test
    public void choosingAllAndActivatingMakesOneUnifiedCoupon() throws Exception {
        RecyclerView singles = activity.findViewById(R.id.rv_active_single_unified_coupons);
        // Both seeded coupons appear as single rows.
        assertEquals(2, singles.getAdapter().getItemCount());

        activity.findViewById(R.id.iv_choose_all).performClick();
        activity.findViewById(R.id.ll_activate_unified).performClick();
        // The unified section becoming visible marks the activation answer as handled.
        TestHost.await(() -> activity.findViewById(R.id.rl_unified_coupons).getVisibility() == View.VISIBLE);

        // The server recorded one unified coupon holding both codes.
        JSONArray codes = server.list("unified_coupons").getJSONObject(0).getJSONArray("coupons");
        assertEquals(2, codes.length());
        assertTrue(codes.toString().contains("S1") && codes.toString().contains("S2"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cos_dlg_success_unified_subtitle),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        RecyclerView unified = activity.findViewById(R.id.rv_active_unified_coupons);
        // The unified row shows the barcode the server issued.
        assertEquals(server.list("unified_coupons").getJSONObject(0).getString("barcode"),
                ((TextView) row(unified, 0).findViewById(R.id.tv_unified_barcode)).getText().toString());
        assertEquals(1, unified.getAdapter().getItemCount());
        // After activation, the active section is hidden and the cached supermarket coupon list is
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_active_unified_coupons).getVisibility());
        assertTrue(WarplyManagerHelper.getSmCouponsList().isEmpty());
    }

    @Test
    public void activateSendsOnlyTheCheckedCoupons() throws Exception {
        // Two clicks on choose-all leave nothing checked, so activation must send nothing: no
        // loader and no dialog.
        activity.findViewById(R.id.iv_choose_all).performClick();
        activity.findViewById(R.id.iv_choose_all).performClick();
        activity.findViewById(R.id.ll_activate_unified).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        RecyclerView singles = activity.findViewById(R.id.rv_active_single_unified_coupons);
        View first = row(singles, 0);
        // Checks only the first row.
        first.findViewById(R.id.iv_coupon_check).performClick();
        activity.findViewById(R.id.ll_activate_unified).performClick();
        // A dialog appearing means the activation answer arrived.
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null);
        // Newest expiry first: the first row is S2.
        assertEquals("[\"S2\"]", server.list("unified_coupons").getJSONObject(0).getJSONArray("coupons").toString());
    }

    @Test
    public void aRowOpensItsCoupon() {
        // Row 1 is S1 under the newest-first order; its click must start the coupon screen flagged
        // as active unified, and the started intent is replayed into a real CouponInfoActivity.
        row(activity.findViewById(R.id.rv_active_single_unified_coupons), 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isActiveUnified", false));
        CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class, intent).setup().get();
        assertEquals("S1", ((TextView) info.findViewById(R.id.tv_coupon_code)).getText().toString());
        assertEquals("Market deal", ((TextView) info.findViewById(R.id.tv_coupon_name)).getText().toString());
    }
}
