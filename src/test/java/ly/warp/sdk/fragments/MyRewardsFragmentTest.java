/*
 * Drives MyRewardsFragment inside a Robolectric FragmentActivity against a local PlatformServer
 * seeded with wallet JSON. open() starts the server, runs three WarplyManager fetches and waits
 * for all three callbacks, then sets the DFY, box and vouchers-banner values on
 * WarplyManagerHelper and registers the test on the default EventBus. Only after that does it add
 * the fragment, so the view is built from lists that are already filled. stop() reverses this
 * order, and because it uses host and fragment, every test must call open first. The tests check
 * tile order and counts, where each tile leads, event-driven refreshes, the badge and
 * questionnaire states, and the dialogs.
 */
package ly.warp.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.activities.ActiveCouponsActivity;
import ly.warp.sdk.activities.LoyaltyAnalysisActivity;
import ly.warp.sdk.activities.LoyaltyMarketAnalysisActivity;
import ly.warp.sdk.activities.MarketPassActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.VouchersFetchedEventModel;
import ly.warp.sdk.utils.WalletDataTest;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MyRewardsFragmentTest {

    private PlatformServer server;
    private FragmentActivity host;
    private Fragment fragment;
    /**
     * Records every WarplyEventBusManager posted while the test is registered; clicks that start
     * no activity are checked through this list.
     */
    private final List<WarplyEventBusManager> events = new ArrayList<>();
    /**
     * Not final, so a test can swap it before open hands it to WarplyManagerHelper; the default
     * holds one entry.
     */
    private List<?> dfyCoupons = Arrays.asList("dfy");

    /**
     * With EventBus's default POSTING mode, the event is added on whichever thread posts it.
     */
    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        events.add(event);
    }

    /** Fetches the wallet from the stand-in and hosts the fragment as an app does. */
    private View open(JSONObject seed, String vouchersBanner) throws Exception {
        server = TestHost.start(seed);
        // A one-element array lets the anonymous callback bump a counter that the lambda below can
        // read, since captured locals must be effectively final.
        int[] fetched = {0};
        SimpleCallbackReceiver<Object> counter = new SimpleCallbackReceiver<Object>() {
            @Override
            public void onSuccess(Object result) {
                fetched[0]++;
            }
        };
        // Raw casts let one Object receiver serve three fetches whose callbacks expect different
        // result types.
        WarplyManager.getUserCouponsWithCouponsets((SimpleCallbackReceiver) counter);
        WarplyManager.getUnifiedCouponsDeals((SimpleCallbackReceiver) counter);
        WarplyManager.getConsumer((SimpleCallbackReceiver) counter);
        // Only successes count, so this waits until all three fetches have filled
        // WarplyManagerHelper.
        TestHost.await(() -> fetched[0] == 3);
        WarplyManagerHelper.setActiveDFYCoupons(dfyCoupons);
        WarplyManagerHelper.setActiveBoxCoupons(Arrays.asList("box1", "box2"));
        WarplyManagerHelper.setShowVouchersBanner(vouchersBanner);
        // Registered before the fragment exists, so events posted while it is created or clicked
        // are captured.
        EventBus.getDefault().register(this);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = MyRewardsFragment.newInstance();
        // commitNow runs the transaction synchronously, so getView below already returns the
        // inflated view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        server.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click started no activity; the offline questionnaire test relies on
     * that.
     */
    private Intent tap(View view) {
        view.performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void tilesComeInCountOrderAndOpenTheirScreens() throws Exception {
        View view = open(new JSONObject(WalletDataTest.SEED), "");
        ViewGroup tiles = view.findViewById(R.id.ll_tiles_parent);
        // unified: 1 + 1 single supermarket coupon; deals: 1; gifts: 1 active coupon that is not a
        // supermarket one (the two active supermarket coupons are not gifts); box: always last
        assertNotNull(tiles.getChildAt(0).findViewById(R.id.tv_sm_count));
        assertNotNull(tiles.getChildAt(1).findViewById(R.id.tv_deals_count));
        assertNotNull(tiles.getChildAt(2).findViewById(R.id.tv_gifts_count));
        assertNotNull(tiles.getChildAt(3).findViewById(R.id.tv_box_count));
        assertEquals("1", text(view, R.id.tv_gifts_count));
        assertEquals("1", text(view, R.id.tv_deals_count));
        assertEquals("2", text(view, R.id.tv_box_count));

        // Tile 0 is the supermarket tile and opens MarketPassActivity; tile 2 is gifts.
        assertEquals(MarketPassActivity.class.getName(), tap(tiles.getChildAt(0)).getComponent().getClassName());
        assertEquals(ActiveCouponsActivity.class.getName(), tap(tiles.getChildAt(2)).getComponent().getClassName());
        assertEquals(LoyaltyAnalysisActivity.class.getName(), tap(view.findViewById(R.id.cl_deals_win_inner)).getComponent().getClassName());
        assertEquals(LoyaltyMarketAnalysisActivity.class.getName(), tap(view.findViewById(R.id.cl_market_inner)).getComponent().getClassName());
        // These three clicks start nothing that is checked here; they are verified through the
        // events they post.
        tiles.getChildAt(1).performClick();
        tiles.getChildAt(3).performClick();
        view.findViewById(R.id.cl_deals_win_inner_cos).performClick();
        // OR-accumulating lets the three events arrive in any order and mixed with other events.
        boolean dfy = false, box = false, deals = false;
        for (WarplyEventBusManager event : events) {
            dfy |= event.getActiveDFYCoupon() != null;
            box |= event.getActiveBoxCoupon() != null;
            deals |= event.getDealsAnalysis() != null;
        }
        assertTrue(dfy && box && deals);

        // a coupons-added event from a new fetch updates the gifts count
        server.list("coupons").put(new JSONObject("{'coupon': 'G9', 'couponset': 'gift', 'discount': '1', 'status': 1, 'expiration': '2031-01-01 10:00'}"));
        // The callback is empty on purpose: the count changes through the coupons-added event this
        // fetch posts. The new active gift G9 raises gifts from 1 to 2.
        WarplyManager.getUserCouponsWithCouponsets(new SimpleCallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
            }
        });
        // The fetch completes asynchronously, so the test polls the view instead of asserting at
        // once.
        TestHost.await(() -> text(view, R.id.tv_gifts_count).equals("2"));

        // a host that shows another fragment and goes back gets this fragment's view created again
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // commit() only schedules the replace, so it is executed here before the back stack is
        // popped.
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        // The view is read again from the fragment because popping the back stack inflates a new
        // view. It still has four tiles and keeps the refreshed gifts count of 2.
        ViewGroup again = fragment.getView().findViewById(R.id.ll_tiles_parent);
        assertEquals(4, again.getChildCount());
        assertEquals("2", text(fragment.getView(), R.id.tv_gifts_count));
    }

    @Test
    public void onlySupermarketCouponsAndNoOtherRewardsGiveTheEmptyWallet() throws Exception {
        // Cleared before open so that no DFY rewards reach WarplyManagerHelper.
        dfyCoupons = new ArrayList<>();
        // The only coupon is the active supermarket coupon S2, which is not a gift, so the gifts
        // count is 0.
        View view = open(new JSONObject("{'couponsets': [{'uuid': 'sm', 'name': 'Market deal', 'type': 'supermarket'}],"
                + "'coupons': [{'coupon': 'S2', 'couponset': 'sm', 'discount': '1.5', 'status': 1, 'expiration': '2030-02-01 10:00'}],"
                + "'consumer': {'uuid': 'u1', 'profile_metadata': {'user_tag': 'Gold'}}}"), "");
        assertEquals("0", text(view, R.id.tv_gifts_count));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_empty_wallet).getVisibility());
    }

    @Test
    public void showsTheBadgeAndTheVouchersBannerStatesAndTheNonTelcoDialog() throws Exception {
        // SEED's consumer has user_tag Gold and nonTelco true, which give the badge and the
        // non-telco dialog.
        View view = open(new JSONObject(WalletDataTest.SEED), "");
        assertEquals("Gold", text(view, R.id.tv_type));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_user_badge).getVisibility());
        // Before any VouchersFetchedEventModel arrives, only the spinner shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_vouchers_spinner).getVisibility());
        Dialog nonTelco = ShadowDialog.getLatestDialog();
        assertTrue(nonTelco.isShowing());
        assertEquals(host.getString(R.string.cos_dlg_non_telco), ((TextView) nonTelco.findViewById(android.R.id.message)).getText().toString());

        // The flag is set before the event is posted because the fragment reads it when the event
        // arrives; "true" shows ll_vouchers.
        WarplyManagerHelper.setShowVouchersBanner("true");
        EventBus.getDefault().post(new WarplyEventBusManager(new VouchersFetchedEventModel()));
        TestHost.await(() -> view.findViewById(R.id.ll_vouchers).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.ll_vouchers_spinner).getVisibility());

        // "false" switches to the disabled banner and hides the enabled one.
        WarplyManagerHelper.setShowVouchersBanner("false");
        EventBus.getDefault().post(new WarplyEventBusManager(new VouchersFetchedEventModel()));
        TestHost.await(() -> view.findViewById(R.id.ll_vouchers_disabled).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.ll_vouchers).getVisibility());
    }

    @Test
    public void withoutATagTheQuestionnaireOpensItsPageWhenOnline() throws Exception {
        JSONObject seed = new JSONObject(WalletDataTest.SEED);
        // profile_metadata has no user_tag, so the questionnaire row shows instead of the badge.
        seed.put("consumer", new JSONObject("{'uuid': 'u2', 'profile_metadata': {}}"));
        View view = open(seed, "true");
        View questionnaire = view.findViewById(R.id.ll_user_questionnaire);
        assertEquals(View.VISIBLE, questionnaire.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ll_user_badge).getVisibility());

        ConnectivityManager connectivity = host.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network counts as offline: the tap starts no activity and shows the
        // no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(null, tap(questionnaire));
        assertEquals(host.getString(R.string.cos_dlg_no_internet), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Restoring the saved NetworkInfo brings the device back online for the second tap.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        Intent page = tap(questionnaire);
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is the server's base URL with /questionnaire appended.
        assertEquals(server.url() + "/questionnaire", page.getStringExtra("sessionUrl"));
    }
}
