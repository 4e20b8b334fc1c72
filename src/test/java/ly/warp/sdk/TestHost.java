package ly.warp.sdk;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import ly.warp.sdk.db.WarplyDBHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * Does a host app's part for the tests: starts the server stand-in, points the SDK's base URL
 * meta-data at it, and initialises the SDK.
 */
public final class TestHost {

    public static PlatformServer start(JSONObject seed) throws Exception {
        // Clears the DB helper singleton so the next getInstance builds a new helper, as in a new
        // process.
        Field helper = WarplyDBHelper.class.getDeclaredField("mDBHelperInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        // a new app process: no registration on its way (a test may end before its answer came)
        Field registering = Warply.class.getDeclaredField("mRegistering");
        registering.setAccessible(true);
        registering.set(Warply.INSTANCE, false);
        PlatformServer server = new PlatformServer(seed);
        Application app = RuntimeEnvironment.getApplication();
        // Meta-data is set before init, which reads BaseURL and Uuid from it.
        Bundle metaData = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("BaseURL", server.url());
        metaData.putString("Uuid", "test-app-uuid");
        Warply.getInitializer(app).init();
        return server;
    }

    /** Runs the main looper until the condition holds (a request's callback has come). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs callbacks posted to the main thread. The sleep lets background request threads
            // move on.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
