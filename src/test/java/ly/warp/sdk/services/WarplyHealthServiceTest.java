/*
 * Runs WarplyHealthService under Robolectric with a shadow step-counter sensor, then sends the
 * counted steps to a PlatformServer seeded with 100 steps. The test checks three things: the
 * service runs in the foreground while counting, it stops listening on destroy, and a failed send
 * keeps the local count.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WarplyHealthServiceTest {

    @Test
    public void countsStepsWhileRunningAndSendsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlatformServer server = TestHost.start(new JSONObject("{'steps': 100}"));
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);

        ServiceController<WarplyHealthService> service = Robolectric.buildService(WarplyHealthService.class).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The counter reports running totals. The readings 5000, 5010 and 5030 give 5030 - 5000 =
        // 30 stored steps.
        for (float count : new float[]{5000, 5010, 5030}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{count}).build());
        }
        assertEquals(30, WarpUtils.getSteps(context));
        service.destroy();
        // Destroying the service must remove it from the sensor manager's listeners.
        assertFalse(sensors.hasListener(service.get()));

        WarplyManager.sendSteps(context);
        // The server's 100 plus the sent 30 make 130, and a successful send resets the local count
        // to 0.
        TestHost.await(() -> server.state().optInt("steps") == 130);
        assertEquals(0, WarpUtils.getSteps(context));

        // Steps whose post fails are kept for the next one.
        server.stop();
        WarpUtils.setSteps(context, 7);
        WarplyManager.sendSteps(context);
        // The post fails because the server is stopped, so the 7 local steps stay and the server
        // total remains 130.
        TestHost.await(() -> WarpUtils.getSteps(context) == 7 && server.state().optInt("steps") == 130);
    }
}
