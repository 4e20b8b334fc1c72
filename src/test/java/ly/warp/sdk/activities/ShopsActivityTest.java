/*
 * Robolectric tests of the shops map screens built on Huawei map types. The seed has parent
 * merchants with a category, child shops pointing at a parent with coordinates, and couponsets
 * tied to merchants with one active coupon each. Before each test, the user's coupons are fetched.
 * Tests then open ShopsHuaweiActivity with a coupon code or ShopsActivity without one, take the
 * map through getMapAsync, and check markers by snippet, which is the shop UUID, as well as the
 * pin sheet and the website dialog.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.Marker;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ShopsActivityTest {

    // The deals category is the one the screen picks for a non-preprod app uuid.
    private static final String SEED = "{'merchants': ["
            + " {'uuid': 'p1', 'category': 'adcace6cab6049c7b7271bc85bc2b26d', 'admin_name': 'Coffee Co'},"
            + " {'uuid': 's1', 'parent': 'p1', 'name': 'Coffee Center', 'title': 'Center', 'address': 'Main St 1', 'telephone': '2100000001', 'latitude': 37.98, 'longitude': 23.72},"
            + " {'uuid': 's2', 'parent': 'p1', 'name': 'Coffee Port', 'title': 'Port', 'latitude': 40.64, 'longitude': 22.94},"
            + " {'uuid': 'p2', 'category': 'adcace6cab6049c7b7271bc85bc2b26d', 'admin_name': 'Books', 'website': 'https://books.example'},"
            + " {'uuid': 'p4', 'category': 'adcace6cab6049c7b7271bc85bc2b26d', 'img_preview': 'android.resource://ly.warp.sdk/drawable/map_pin'},"
            + " {'uuid': 's4', 'parent': 'p4', 'latitude': 39.36, 'longitude': 22.94},"
            + " {'uuid': 'p3', 'category': 'other'}, {'uuid': 's3', 'parent': 'p3', 'latitude': 38.1, 'longitude': 23.1}],"
            + "'couponsets': [{'uuid': 'cs1', 'name': 'Coffee', 'merchant_uuid': 'p1'}, {'uuid': 'cs2', 'name': 'Books', 'merchant_uuid': 'p2'}],"
            + "'coupons': [{'coupon': 'C1', 'couponset': 'cs1', 'status': 1, 'expiration': '2030-01-01 10:00'},"
            + " {'coupon': 'C2', 'couponset': 'cs2', 'status': 1, 'expiration': '2030-01-01 10:00'}]}";

    private PlatformServer server;

    @Before
    public void start() throws Exception {
        server = TestHost.start(new JSONObject(SEED));
        // Collects the callback's result; the wait ends once exactly one has arrived.
        List<CouponList> fetched = new ArrayList<>();
        WarplyManager.getUserCouponsWithCouponsets(new SimpleCallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
                fetched.add(result);
            }
        });
        TestHost.await(() -> fetched.size() == 1);
        // Both seeded coupons are in WarplyManagerHelper's list before any screen opens.
        assertEquals(2, WarplyManagerHelper.getCouponList().size());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * A null coupon opens the screen without the extra.
     */
    private FragmentActivity open(Class<? extends FragmentActivity> screen, String coupon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (coupon != null) {
            intent.putExtra("coupon", coupon);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private HuaweiMap map(FragmentActivity activity) {
        // The callback stores the map in the array; the result is non-null only if getMapAsync
        // calls back before returning.
        HuaweiMap[] map = new HuaweiMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mv_shops_huawei))
                .getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    /**
     * Marker order is not fixed, so snippets are sorted and joined with spaces for comparison.
     */
    private static String snippets(HuaweiMap map) {
        List<String> out = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            out.add(marker.getSnippet());
        }
        Collections.sort(out);
        return String.join(" ", out);
    }

    @Test
    public void aCouponShowsItsMerchantShopsAndATapOpensTheSheet() throws Exception {
        // C1's couponset belongs to p1, so only p1's shops s1 and s2 must get markers.
        HuaweiMap map = map(open(ShopsHuaweiActivity.class, "C1"));
        TestHost.await(() -> map.getMarkers().size() >= 2);
        assertEquals("s1 s2", snippets(map));

        // Clicks s1's marker, whichever index it has.
        map.clickMarker(map.getMarkers().get(map.getMarkers().get(0).getSnippet().equals("s1") ? 0 : 1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet takes its title from the parent's admin name and the remaining fields from the
        // shop.
        assertEquals("Coffee Co", ((TextView) sheet.findViewById(R.id.tv_pin_title)).getText().toString());
        assertEquals("Coffee Center", ((TextView) sheet.findViewById(R.id.tv_pin_name)).getText().toString());
        assertEquals("Main St 1", ((TextView) sheet.findViewById(R.id.tv_pin_address)).getText().toString());
        assertEquals("2100000001", ((TextView) sheet.findViewById(R.id.tv_pin_tel)).getText().toString());
    }

    @Test
    public void withNoCouponTheDealsMerchantsLocatedShopsGetMarkers() throws Exception {
        // A shop takes its parent's image: s4's marker comes once the pin and that image have loaded.
        ActivityController<ShopsActivity> controller = Robolectric.buildActivity(ShopsActivity.class).setup();
        HuaweiMap map = map(controller.get());
        // Without a coupon, shops of all merchants in the picked category get markers: s1, s2 and
        // s4, but not s3, whose parent has another category.
        TestHost.await(() -> map.getMarkers().size() == 3);
        assertEquals("s1 s2 s4", snippets(map));
        // Markers without an image have no icon; s4's image-backed marker is added last and is 24
        // pixels wide.
        assertNull(map.getMarkers().get(0).getIcon());
        assertEquals(24, map.getMarkers().get(2).getIcon().getBitmap().getWidth());
        // closing the screen clears its image loads, which adds no marker
        controller.pause().stop().destroy();
        // Idling after destroy must not add a marker for any image load still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void shopsThatArriveAfterTheScreenClosedAreLeftAlone() throws Exception {
        ActivityController<ShopsActivity> controller = Robolectric.buildActivity(ShopsActivity.class);
        HuaweiMap map;
        synchronized (server) { // the server answers once the screen is gone
            map = map(controller.setup().get());
            controller.pause().stop().destroy();
        }
        // About a second of looper idling lets the delayed answer arrive after the screen is
        // destroyed; it must add no markers.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void noLocatedShopsOffersTheWebsite() throws Exception {
        // C2's merchant p2 has no shops, so a dialog offers its website instead.
        Activity activity = open(ShopsHuaweiActivity.class, "C2");
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, map((FragmentActivity) activity).getMarkers().size());
        // The positive button starts an ACTION_VIEW intent for p2's website.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://books.example", web.getDataString());
    }
}
