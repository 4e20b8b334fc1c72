/*
 * Robolectric tests of the market-pass screen. Each test seeds its own server through fetch, asks
 * WarplyManager for the pass details, and records the answer, either the model or an error code,
 * before building MarketPassActivity. The pass cached in WarplyManagerHelper is cleared first so
 * no earlier test's pass leaks in. Tests cover the barcode, the bold total, the logo row, the info
 * and map screens, the offline dialog, and the error dialog when the server has no pass.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CustomTypefaceSpan;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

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
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MarketPassActivityTest {

    // The total is the redeemed supermarket coupons: 10 + 2.5 (not the active one, not the gift).
    private static final String COUPONS = "'couponsets': [{'uuid': 'sm', 'type': 'supermarket'}, {'uuid': 'gift', 'type': 'gift'}],"
            + "'coupons': [{'coupon': 'S1', 'couponset': 'sm', 'discount': '10', 'status': 0},"
            + " {'coupon': 'S2', 'couponset': 'sm', 'discount': '2.5', 'status': 0},"
            + " {'coupon': 'S3', 'couponset': 'sm', 'discount': '4', 'status': 1},"
            + " {'coupon': 'G1', 'couponset': 'gift', 'discount': '3', 'status': 0}]";
    /**
     * Two supermarkets, so two logo views are expected; the logos are only counted, never checked
     * as loaded. The trailing comma lets it be concatenated before COUPONS inside one object.
     */
    private static final String PASS = "'market_pass': {'barcode': '5901234123457',"
            + " 'supermarkets': [{'logo': 'http://127.0.0.1:9/a.png'}, {'logo': 'http://127.0.0.1:9/b.png'}]},";

    private PlatformServer server;
    /**
     * Holds a MarketPassDetailsModel on success or an Integer error code on failure; fetch waits
     * until one arrives.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void reset() {
        // Clears the cached pass so each test starts without one.
        WarplyManagerHelper.setMarketPassDetails(null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void fetch(String seed) throws Exception {
        // The server is created here, so stop in the @After relies on every test calling fetch.
        server = TestHost.start(new JSONObject(seed));
        WarplyManager.getMarketPassDetails(new CallbackReceiver<MarketPassDetailsModel>() {
            @Override
            public void onSuccess(MarketPassDetailsModel result) {
                answers.add(result);
            }

            @Override
            public void onFailure(int errorCode) {
                answers.add(errorCode);
            }
        });
        TestHost.await(() -> !answers.isEmpty());
    }

    @Test
    public void showsThePassAndOpensItsScreens() throws Exception {
        fetch("{" + PASS + COUPONS + "}");
        ActivityController<MarketPassActivity> controller = Robolectric.buildActivity(MarketPassActivity.class).setup();
        MarketPassActivity activity = controller.get();

        assertEquals("5901234123457", ((TextView) activity.findViewById(R.id.tv_barcode_value)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.iv_barcode)).getDrawable() != null);
        // The title's bold span covers the total, formatted to two decimals: 10 + 2.5 gives 12.50.
        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.tv_total_pass_title)).getText();
        CustomTypefaceSpan bold = title.getSpans(0, title.length(), CustomTypefaceSpan.class)[0];
        assertEquals("12.50", title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString());
        // Applying the span to a fresh paint shows which typeface it sets.
        TextPaint paint = new TextPaint();
        bold.updateDrawState(paint);
        assertEquals(ResourcesCompat.getFont(activity, R.font.peridot_bold), paint.getTypeface());
        // One logo view per supermarket in the pass.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_sm_logos)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_market_details).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());

        // The info button opens MarketPassInfoActivity, whose back control finishes it.
        activity.findViewById(R.id.iv_coupons_info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketPassInfoActivity.class.getName(), info.getComponent().getClassName());
        MarketPassInfoActivity infoScreen = Robolectric.buildActivity(MarketPassInfoActivity.class, info).setup().get();
        infoScreen.findViewById(R.id.ll_return_back).performClick();
        assertTrue(infoScreen.isFinishing());

        // The map control opens the web view with a session URL built from the server's base URL.
        activity.findViewById(R.id.ll_map).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/campaign/supermarkets", web.getStringExtra("sessionUrl"));

        // Offline: the map shows the no-connection dialog instead (the check can be skipped).
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(WarplyManagerHelper.noInternetDialog(activity, false));
        controller.pause().resume();
        activity.findViewById(R.id.ll_map).performClick();
        // Offline, no screen starts and the no-connection dialog shows instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cos_dlg_no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withNoPassShowsTheErrorDialog() throws Exception {
        fetch("{" + COUPONS + "}");
        // With no market_pass in the seed, the fetch fails with 404.
        assertEquals(404, answers.get(0));
        MarketPassActivity activity = Robolectric.buildActivity(MarketPassActivity.class).setup().get();

        // The details card stays hidden, and the error subtitle appears as the dialog's title.
        assertEquals(View.GONE, activity.findViewById(R.id.cv_market_details).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cos_dlg_error_subtitle),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
