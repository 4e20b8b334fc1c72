/*
 * Opens the unified coupon info screen on a unified coupon fetched from a seeded server, then
 * checks the barcode, the expiry, the coupon list and the shops sheet. It also checks the cancel
 * flow, where a confirmation dialog leads to either a success dialog or an error dialog. The setup
 * fetches unified coupons before building the activity and registers on the default EventBus after
 * it. Teardown undoes both.
 */
package ly.warp.sdk.activities;

import static ly.warp.sdk.activities.ActiveUnifiedCouponsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UnifiedCouponInfoActivityTest {

    /**
     * U3 has status 0, so the expiry shown is the later of U1 and U2 (01/04/2030), even though U3
     * expires later still.
     */
    static final String SEED = "{'couponsets': [{'uuid': 'sm', 'name': 'Market deal', 'type': 'supermarket'}],"
            + "'coupons': [{'coupon': 'U1', 'couponset': 'sm', 'discount': '2', 'status': 1, 'expiration': '2030-02-01 10:00'},"
            + " {'coupon': 'U2', 'couponset': 'sm', 'discount': '1.5', 'status': 1, 'expiration': '2030-04-01 10:00'},"
            + " {'coupon': 'U3', 'couponset': 'sm', 'discount': '1', 'status': 0, 'expiration': '2030-06-01 10:00'}],"
            + "'unified_coupons': [{'barcode': '123456789012', 'transaction_uuid': 't1', 'created': '2026-01-01 10:00:00', 'coupons': ['U1', 'U2', 'U3']}]}";

    private PlatformServer server;
    private UnifiedCouponInfoActivity activity;
    /**
     * Holds every WarplyEventBusManager posted while this test is registered; tests clear it
     * before the step they check.
     */
    private final List<WarplyEventBusManager> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        events.add(event);
    }

    /**
     * The order matters: the server is seeded and unified coupons are fetched before
     * getMarketCoupons is read, and only then is the activity built with the first coupon.
     */
    @Before
    public void open() throws Exception {
        server = TestHost.start(new JSONObject(SEED));
        ActiveUnifiedCouponsActivityTest.fetchUnified();
        Intent intent = new Intent().putExtra("coupon", WarplyManagerHelper.getMarketCoupons().get(0));
        activity = Robolectric.buildActivity(UnifiedCouponInfoActivity.class, intent).setup().get();
        // Registering after setup keeps events posted during the activity's creation out of the
        // events list.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        // The default EventBus is process-wide, so an instance left registered would still receive
        // later tests' events.
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the given button on the newest dialog and waits until a different dialog becomes the
     * newest one, which it then returns. If no new dialog ever opens, it waits for
     * TestHost.await's limit.
     */
    private AlertDialog answer(int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        TestHost.await(() -> ShadowDialog.getLatestDialog() != dialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheBarcodeItsCouponsAndTheLatestActiveExpiry() {
        assertEquals("123456789012", text(R.id.textView16));
        assertEquals("123456789012", text(R.id.tv_full_barcode));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_barcode)).getDrawable());
        // The expiry comes through the cos_coupon_date string, reformatted to day/month/year.
        assertEquals(activity.getString(R.string.cos_coupon_date, "01/04/2030"), text(R.id.textView17));

        activity.findViewById(R.id.ll_market_expand).performClick();
        assertEquals(activity.getString(R.string.cos_hide_market_coupons), text(R.id.tv_market_expand));
        RecyclerView coupons = activity.findViewById(R.id.rv_active_market_coupons);
        // All three coupons are listed, including the inactive U3.
        assertEquals(3, coupons.getAdapter().getItemCount());
        // Row 1 is U2. The started intent carries the unified barcode, and the coupon screen built
        // from it shows U2 with its raw date string.
        row(coupons, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("123456789012", intent.getStringExtra("unifiedCoupon"));
        CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class, intent).setup().get();
        assertEquals("U2", ((TextView) info.findViewById(R.id.tv_coupon_code)).getText().toString());
        assertEquals(info.getString(R.string.cos_coupon_date, "2030-04-01 10:00"),
                ((TextView) info.findViewById(R.id.tv_coupon_expiry)).getText().toString());
    }

    @Test
    public void aShortBarcodeIsDrawnPaddedWithItsCheckDigit() throws Exception {
        // Adds a second unified coupon whose barcode has only five digits, then fetches again.
        server.list("unified_coupons").put(new JSONObject("{'barcode': '12345', 'transaction_uuid': 't2', 'created': '2026-01-02 10:00:00', 'coupons': []}"));
        ActiveUnifiedCouponsActivityTest.fetchUnified();
        // The order of the market coupon list is not assumed; the test picks whichever of the
        // first two has barcode 12345.
        UnifiedCoupon shortCode = WarplyManagerHelper.getMarketCoupons().get(WarplyManagerHelper.getMarketCoupons().get(0).getBarcode().equals("12345") ? 0 : 1);
        activity = Robolectric.buildActivity(UnifiedCouponInfoActivity.class, new Intent().putExtra("coupon", shortCode)).setup().get();
        // 12345 is padded with zeros to twelve digits. Weighting the digits 1,3,1,3,… from the
        // left gives 1+6+3+12+5 = 27, and (10 − 7) gives the check digit 3.
        assertEquals("1234500000003", text(R.id.tv_full_barcode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_barcode).getVisibility());
    }

    @Test
    public void cancelAsksThenReturnsTheCouponsAndCloses() throws Exception {
        activity.findViewById(R.id.ll_cancel_coupon).performClick();
        // Confirming the cancel deletes the unified coupon on the server and brings up the success
        // dialog.
        AlertDialog success = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, server.list("unified_coupons").length());
        ActiveUnifiedCouponsActivityTest.fetchUnified();
        // After refetching, the supermarket coupon list holds two coupons.
        assertEquals(2, WarplyManagerHelper.getSmCouponsList().size());
        // Cleared so that only the events sent on closing the success dialog are checked.
        events.clear();

        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> !success.isShowing());
        assertNotNull(events.get(0).getRefreshUnifiedCouponsAdded());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedCancelShowsTheErrorAndStays() throws Exception {
        // With the server-side unified coupon gone, the cancel request fails.
        server.list("unified_coupons").remove(0);
        activity.findViewById(R.id.ll_cancel_coupon).performClick();
        AlertDialog error = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.cos_dlg_error_subtitle),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theShopsSheetOpensTheShopsMap() {
        activity.findViewById(R.id.ll_shops).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The shops entry of the bottom sheet starts the Huawei shops map activity.
        sheet.findViewById(R.id.ll_unified_shops).performClick();
        assertEquals(ShopsHuaweiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
