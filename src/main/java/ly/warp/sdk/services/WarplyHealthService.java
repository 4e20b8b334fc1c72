/*
 * Runs as a foreground service: onCreate shows a low-priority notification and then registers for
 * step-counter readings, and onDestroy unregisters. Each reading is cumulative, so onSensorChanged
 * keeps the previous reading in mLastCount and adds only the difference to the stored unsent
 * steps. On a device without a step counter the notification still shows, but no readings arrive.
 */
package ly.warp.sdk.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Counts the user's steps while it runs: a foreground service listening to the step counter, which
 * adds each new step to the unsent steps in the settings (WarpUtils.getSteps) that
 * WarplyManager.sendSteps posts. The counter's first value is only the starting point.
 */
public class WarplyHealthService extends Service implements SensorEventListener {

    private static final String CHANNEL_ID = "warply_health";
    private static final int NOTIFICATION_ID = 2001;

    private SensorManager mSensorManager;
    /**
     * -1 means no reading yet, and the guard in onSensorChanged uses it to skip adding on the
     * first event.
     */
    private float mLastCount = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android 8.0; on earlier versions NotificationCompat
            // ignores the channel id given to the builder.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.warply_health_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(getString(R.string.warply_health_counting))
                .build());
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null when the device has no step counter; the service then stays in the foreground with
        // nothing to count.
        Sensor counter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter != null) {
            mSensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float count = event.values[0];
        // Example: a previous reading of 1000 and a new one of 1012 add 12. A reading not above
        // the previous one, such as a lower value after the counter restarts, adds nothing but
        // still becomes the new base below.
        if (mLastCount >= 0 && count > mLastCount) {
            // Reads the stored total and writes it back plus the difference.
            WarpUtils.setSteps(this, WarpUtils.getSteps(this) + (int) (count - mLastCount));
        }
        mLastCount = count;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets the service be started but not bound.
        return null;
    }
}
