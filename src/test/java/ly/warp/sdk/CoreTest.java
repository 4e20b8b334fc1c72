/*
 * Robolectric tests of SDK start-up and of the tracker-event queue against a PlatformServer.
 * Before each test, TestHost starts a fresh server, and the test waits for a web id to be stored.
 * Assertions read the JSON the server recorded through state(), in the "devices" and "events"
 * arrays.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void start() throws Exception {
        // An empty seed means the server starts with no devices and no events.
        server = TestHost.start(new JSONObject());
        // a web screen opened before the first answer starts the SDK again
        Warply.getInitializer(context).init();
        // Runs the main looper until registration has stored a web id.
        TestHost.await(() -> !WarpUtils.getWebId(context).isEmpty());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initRegistersTheDeviceOnce() throws Exception {
        // The single registered device must carry the same web id, API key, client secret and app
        // UUID that the SDK stores locally.
        JSONObject device = server.state().getJSONArray("devices").getJSONObject(0);
        assertEquals(device.getString("web_id"), WarpUtils.getWebId(context));
        assertEquals(device.getString("api_key"), WarpUtils.getApiKey(context));
        assertEquals(device.getString("client_secret"), WarplyDBHelper.getInstance(context).getClientValue(WarplyDBHelper.KEY_CLIENT_SECRET));
        assertEquals("test-app-uuid", device.getString("app_uuid"));

        // A second init after registration must not register again; the sleep gives any stray
        // request time to reach the server.
        Warply.getInitializer(context).init();
        Thread.sleep(100);
        TestHost.await(() -> true);
        assertEquals(1, server.state().getJSONArray("devices").length());
    }

    @Test
    public void aBurstOfTrackerEventsReachesTheServerOnceAndLeavesTheQueue() throws Exception {
        // Exceptions on any thread are collected by swapping the default handler; the finally
        // block restores it for later tests.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        try {
            // 600 events logged in one burst; the wait ends only when the request queue has
            // drained to zero.
            for (int i = 0; i < 600; i++) {
                WarplyAnalyticsManager.logTrackersEvent(context, "click", "e" + i);
            }
            TestHost.await(() -> db.getRequestsInQueueCount() == 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
        JSONArray events = server.state().getJSONArray("events");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getJSONObject("entity").getString("name"));
        }
        // 600 events with 600 distinct names means none were lost or sent twice, and e0 first
        // means the oldest went first.
        assertEquals(600, events.length());
        assertEquals(600, names.size());
        assertEquals("e0", events.getJSONObject(0).getJSONObject("entity").getString("name"));
    }

    @Test
    public void eventsStayQueuedWhileTheServerIsDown() throws Exception {
        WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        // With the server stopped, the send fails and the event must stay queued.
        server.stop();
        WarplyAnalyticsManager.logTrackersEvent(context, "click", "first");
        // The sleep gives the failed send time to finish before the queue is counted.
        Thread.sleep(300);
        TestHost.await(() -> true);
        assertEquals(1, db.getRequestsInQueueCount());

        JSONObject state = server.state();
        // The second server starts from the state recorded by the first.
        server = TestHost.start(state);
        // A new event triggers sending, and the queue must drain with the older event delivered
        // first.
        WarplyAnalyticsManager.logTrackersEvent(context, "click", "second");
        TestHost.await(() -> WarplyDBHelper.getInstance(context).getRequestsInQueueCount() == 0);
        JSONArray events = state.getJSONArray("events");
        assertEquals("first", events.getJSONObject(0).getJSONObject("entity").getString("name"));
        assertEquals("second", events.getJSONObject(1).getJSONObject("entity").getString("name"));
    }
}
