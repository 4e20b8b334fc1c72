/*
 * Drives the trip screens through Robolectric against a local platform server seeded with two
 * trips. The tests use shadow GPS, a shadow accelerometer and a fake touch. They record a trip,
 * stop it, and check what the server received. They also cover starting a trip with an empty
 * cut-off or with GPS off. The last test walks the history list into the metrics screen and rates
 * a trip. Each test gets a freshly seeded server, and the helpers advance the main looper by hand,
 * because the screens' timers and snackbars only move when it does.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TelematicsTest {

    /**
     * Shared by every test for system services, permissions and string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in start and stopped in stop, so each test sees the same two seeded trips and
     * nothing a previous test added.
     */
    private PlatformServer server;

    /**
     * Trip 1 has a single record. Trip 2's figures are the ones the metrics test checks: the
     * speeds average (0+40+40+50)/4 = 32.5, and 0.002 degrees of latitude is about 0.222 km.
     */
    @Before
    public void start() throws Exception {
        // Trip 2: speeds 0, 40, 40, 50; two records under the cut-off ("red"); one touch; two turns; 0.002 degrees north.
        server = TestHost.start(new JSONObject("{trips: [{trip_id: 1, start_time: 1000, records: [" + rec(10, 0, 0, 0, "red") + "]},"
                + "{trip_id: 2, start_time: 2000, records: [" + rec(0, 0, 0, 0, "red") + "," + rec(40, 38, 1, 0, "red") + ","
                + rec(40, 38.001, 1, 1, "green") + "," + rec(50, 38.002, 1, 2, "green") + "]}]}"));
        // Fine location is granted for every test, before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds one record as lenient JSON with unquoted keys, which org.json accepts.
     */
    private static String rec(double speed, double lat, int touches, int turns, String limit) {
        // Longitude is 0 only when latitude is 0; otherwise it is 23, the same longitude that
        // location() reports.
        return "{speed: " + speed + ", latitude: " + lat + ", longitude: " + (lat == 0 ? 0 : 23) + ", touch_count: " + touches
                + ", orientation_count: " + turns + ", limit: " + limit + "}";
    }

    @Test
    public void recordsATripAndSendsItToTheServer() throws Exception {
        gps(true);
        // The accelerometer must be registered before the activity is set up, or the activity has
        // no sensor to listen on and the hasListener check fails.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // setup runs create, start and resume, and the controller is kept for the later rotation
        // and teardown.
        ActivityController<TelematicsActivity> controller = Robolectric.buildActivity(TelematicsActivity.class).setup();
        TelematicsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_acceleration)).setText("15");
        ((EditText) activity.findViewById(R.id.et_save)).setText("1000");
        activity.findViewById(R.id.ll_activate_button).performClick();
        // Runs the tasks already posted by the click, without moving the clock, so the button
        // label has switched before it is checked.
        idle(0);
        assertTrue(shows(activity, "Stop trip"));
        assertTrue(shadowOf(sensors).hasListener(activity));

        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 0}).build());
        activity.onLocationChanged(location(38.0));
        idle(1000);
        // 0.0001 degrees in 1 s is about 40 km/h; (40, 0, 0) a second after (0, 0, 0) is past the cut-off of 15.
        activity.onLocationChanged(location(38.0001));
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{40, 0, 0}).build());
        View scroll = activity.findViewById(R.id.rl_main_scroll);
        // A single ACTION_DOWN sent to the scroll area's touch listener; the last record expects
        // touch_count 1 from it.
        shadowOf(scroll).getOnTouchListener().onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The one orientation change of the trip; the last record expects orientation_count 1.
        controller.configurationChange(landscape);
        idle(1000);
        // The second one-second step has to pass before the screen counts three records.
        assertEquals("3", text(activity.findViewById(R.id.tv_records)));
        activity.findViewById(R.id.ll_activate_button).performClick();

        // Clicking the button again ends the trip. The upload is asynchronous, so the test polls
        // until the success snackbar appears.
        await(() -> shows(activity, "Success sending data to server"));
        assertTrue(shows(activity, "Start trip"));
        // Index 2 is the first entry after the two seeded trips, and the server numbered it 3.
        JSONObject trip = server.list("trips").getJSONObject(2);
        assertEquals(3, trip.getInt("trip_id"));
        assertEquals(3, trip.getJSONArray("records").length());
        JSONObject second = trip.getJSONArray("records").getJSONObject(1), last = trip.getJSONArray("records").getJSONObject(2);
        // The second record still has the first fix's latitude of 38.0, and it sits under the
        // cut-off.
        assertEquals("red 38.0", second.getString("limit") + " " + second.getDouble("latitude"));
        // The last record holds the roughly 40 km/h speed, the single touch and rotation, a
        // samples value equal to the 1000 typed in et_save, and the trip's own start_time.
        assertEquals("green 40 1 1 1000 " + trip.getLong("start_time"), last.getString("limit") + " " + Math.round(last.getDouble("speed")) + " "
                + last.getInt("touch_count") + " " + last.getInt("orientation_count") + " " + last.getInt("samples") + " " + last.getLong("start_time"));

        // a second trip sends only its own records; closing the screen mid-trip ends it and lets go of the sensor and GPS
        AtomicInteger sent = new AtomicInteger();
        // From here on, the route only counts the records in each upload body, so the test sees
        // how many the second trip sent.
        server.route("/telematics/trips/add", body -> sent.addAndGet(body.getJSONArray("records").length()));
        activity.findViewById(R.id.ll_activate_button).performClick();
        idle(0);
        // One second passes on the clock before the screen is torn down mid-trip.
        idle(1000);
        // Destroying the activity ends the trip; the listener checks then confirm the sensor and
        // location updates were released.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(activity));
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        TestHost.await(() -> sent.get() > 0);
        // Two rather than five, so the three records of the first trip were not sent again.
        assertEquals(2, sent.get());
    }

    @Test
    public void anEmptyCutOffStartsNothingAndWithGpsOffTheSettingsAreAskedFor() throws Exception {
        // With the GPS provider off, starting a trip has to go through the settings path.
        gps(false);
        Activity activity = Robolectric.buildActivity(TelematicsActivity.class).setup().get();
        activity.findViewById(R.id.ll_activate_button).performClick();
        await(() -> shows(activity, "Please fill the Cut off field"));
        // An empty cut-off is rejected before any location prompt is raised.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        ((EditText) activity.findViewById(R.id.et_acceleration)).setText("15");
        activity.findViewById(R.id.ll_activate_button).performClick();
        idle(0);
        // With a cut-off filled in, the screen both issues an intent-sender request with code 4000
        // and starts the location settings screen.
        assertEquals(4000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Cancelling out of settings leads to an alert with the no-location message, and the
        // button stays on Start trip.
        shadowOf(activity).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.lbl_telematics_no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shows(activity, "Start trip"));
    }

    @Test
    public void historyOpensATripsMetricsWhichRateIt() throws Exception {
        Activity history = Robolectric.buildActivity(TelematicsHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_trip_history);
        // Polls until the adapter is set and row 2 is laid out, because the list fills only after
        // the history request returns.
        await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        assertTrue(shows(list, "Trip 1"));
        // Row 2 opens the metrics of trip 2, while row 1 starts no activity at all.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("trip_id", -1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(shadowOf(history).getNextStartedActivity());

        // The intent from the history row is reused as-is, so the metrics screen gets trip_id 2.
        Activity metrics = Robolectric.buildActivity(TelematicsMetricsActivity.class, next).setup().get();
        await(() -> shows(metrics, "Success getting history"));
        // cards and values are matched by index. Average speed 32.5 and distance 0.222 follow from
        // trip 2's seed, and the count of 2 is the number of seeded trips.
        int[] cards = {R.id.ly_avg_speed, R.id.ly_trips, R.id.ly_acc_score, R.id.ly_focus_score, R.id.ly_readiness_score, R.id.ly_smoothness_score, R.id.ly_total_distance};
        String[] values = {"32.5", "2", "50", "90", "80", "67", "0.222"};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(values[i], text(metrics.findViewById(cards[i]).findViewById(R.id.tv_telematics_metric_title_value)));
        }

        metrics.findViewById(R.id.iv_rate_negative).performClick();
        await(() -> shows(metrics, "Success rate trip"));
        // The negative rating reaches only trip 2 (index 1) as false, and trip 1 gets no rating
        // key.
        assertFalse(server.list("trips").getJSONObject(1).getBoolean("rating"));
        assertFalse(server.list("trips").getJSONObject(0).has("rating"));

        // A trip id the server does not know makes both the history load and the rating call fail.
        Activity unknown = Robolectric.buildActivity(TelematicsMetricsActivity.class, new Intent().putExtra("trip_id", 9)).setup().get();
        await(() -> shows(unknown, "Error getting history"));
        unknown.findViewById(R.id.iv_rate_positive).performClick();
        await(() -> shows(unknown, "Error rate trip"));
    }

    /**
     * Switches only the GPS provider of the shadow location manager.
     */
    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * A GPS fix at the given latitude, using longitude 23.0 to match rec().
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(23.0);
        return location;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Looks under the activity's decor view, or under the view itself. Any other object fails the
     * cast. findViewsWithText matches on contained text, ignoring case, so a partial label is
     * enough.
     */
    private static boolean shows(Object in, String text) {
        ArrayList<View> found = new ArrayList<>();
        (in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due; idle(0) runs
     * only the tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in short steps (snackbars animate) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Time only advances inside each poll, so conditions that wait on delayed UI tasks need
        // this wrapper rather than a bare TestHost.await.
        TestHost.await(() -> {
            idle(20);
            return condition.getAsBoolean();
        });
    }
}
