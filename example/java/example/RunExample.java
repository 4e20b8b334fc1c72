/*
 * Reads example/seed.json, starts a PlatformServer built from it, and writes that server's url and
 * an app uuid into the app's manifest meta-data. It then builds ExampleHostActivity under
 * Robolectric and waits until the wallet's tile container exists. Finally it prints the header
 * text, each tile's two texts, the voucher texts, the loyalty badge value and the market pass
 * barcode. The meta-data is written before the activity is built because the host's onCreate
 * already starts the SDK and its fetches.
 */
package example;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarplyManagerHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import platform.PlatformServer;

/**
 * Starts the server stand-in from example/seed.json, runs the example host under Robolectric and
 * prints what the wallet shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // The seed file is read whole as UTF-8, relative to the working directory, and parsed into
        // the JSONObject the server is built from.
        PlatformServer server = new PlatformServer(new JSONObject(new String(Files.readAllBytes(Paths.get("example/seed.json")), StandardCharsets.UTF_8)));
        // what the app's manifest meta-data says, pointed at the stand-in's address
        Application app = RuntimeEnvironment.getApplication();
        // Writes into Robolectric's package info for this app, so later reads of the application
        // meta-data see these keys as if the manifest declared them.
        Bundle metaData = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("BaseURL", server.url());
        metaData.putString("Uuid", "example-app");

        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // Polls up to 1000 times about 10 ms apart, roughly ten seconds in all, because the wallet
        // fragment is added only after all four fetches have answered. Each idle runs whatever has
        // been posted to the main looper so far.
        for (int i = 0; i < 1000 && host.findViewById(R.id.ll_tiles_parent) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the tiles appear runs anything still queued, so the views are read
        // after that work.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // getRootView climbs from the tile container to the window's root, so views outside the
        // container can be found by id as well.
        View wallet = host.findViewById(R.id.ll_tiles_parent).getRootView();
        System.out.println("Wallet of " + text(wallet, R.id.tv_type) + " (server " + server.url() + ")");
        ViewGroup tiles = wallet.findViewById(R.id.ll_tiles_parent);
        // Each tile is read as a ViewGroup whose first two children are TextViews, and the printed
        // index starts at 1.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) tiles.getChildAt(i);
            System.out.println("  tile " + (i + 1) + ": " + ((TextView) tile.getChildAt(0)).getText() + " " + ((TextView) tile.getChildAt(1)).getText());
        }
        System.out.println("  vouchers: " + text(wallet, R.id.tv_vouchers_title) + " / " + text(wallet, R.id.tv_vouchers_info_title));
        System.out.println("  loyalty badge: " + WarplyManagerHelper.getLoyaltyBadge().getValue()
                + ", market pass " + WarplyManagerHelper.getMarketPassDetails().getBarcode());
        server.stop();
    }

    /**
     * Returns the view's text, or "(hidden)" when the view itself is not VISIBLE or isShown is
     * false because an ancestor is hidden or the view is not attached.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
    }
}
