/*
 * Records a driving trip from the accelerometer, GPS, screen rotations and touches, then sends the
 * samples as one JSON array. Starting runs requestLocationUpdates, then the permission result,
 * then enableLocationSettings (and, if the system settings dialog was shown, onActivityResult).
 * Only then do startLocationUpdates and registerSensor run and mIsTripStarted turn true. While a
 * trip runs, the sensor, location, configuration and touch callbacks write into shared fields
 * (mAcceleration, mSpeed, mLatitude, mLongitude and the counters), and a Handler loop copies them
 * into a timestamp-keyed record at each sample interval. Stopping by button, back key or
 * destruction goes through unregisterSensor, which removes the listeners, writes the stop time
 * into every record and hands the array to WarplyManager.sendAccelerationDataToServer.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click, sensor and location listener, so `this` is what gets
 * registered with the views, SensorManager and LocationManager, and removed again when the trip
 * ends.
 */
public class TelematicsActivity extends Activity implements View.OnClickListener, SensorEventListener, LocationListener {
    private ImageView mIvBack;
    /**
     * Set true only once the location settings check succeeds, not when the button is pressed; it
     * gates location, rotation and touch handling and picks the start or stop branch in onClick.
     */
    private boolean mIsTripStarted = false;
    private LinearLayout mLlTripButton, mLlTelematicsMain, mLlTelematicsHistory;
    private TextView mTvTripButton, mTvSensorData, mTvVelocity, mTvAvgVelocity, mTvRecordsSaved, mTvOrientationCount,
            mTvTouchCount, mFontHeader, mFontSensorLabel, mFontVelocityLabel, mFontAvgLabel, mFontOrientationLabel,
            mFontTouchLabel, mFontRecordLabel, mFontDrivingSumLabel, mFontDrivingSumSubtitleLabel,
            mFontHistoryButtonLabel;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler, mTouchHandler;
    private Runnable mRunnable, mTouchRunnable;
    private long lastUpdate = 0;
    /**
     * Only velocity has an explicit initializer; lastX, lastY and lastZ start at the field default
     * 0 and are not reset by registerSensor, so a new trip filters from the last trip's values.
     */
    private float lastX, lastY, lastZ, velocity = 0.0f;
    /**
     * Each element is an object with a single key, the sample's timestamp string, whose value is
     * the record; cleared when a trip starts and read by saveAccelerationDataToFile.
     */
    private ArrayList<JSONObject> mAccelerationTimestamps = new ArrayList<>();
    /**
     * Copy of the latest velocity from onSensorChanged, read by the recording runnable and
     * compared with the cut-off in getCutOffLimit.
     */
    private float mAcceleration = 0.0f;
    /**
     * Weight of the previous filtered value; at 0.5 old and new count equally, e.g. previous 2 and
     * raw 4 give 3.
     */
    private final float ALPHA = 0.5f;
    /**
     * Magnitudes from onSensorChanged below this are treated as standing still and give a velocity
     * of 0.
     */
    private final float STOP_THRESHOLD = 10.0f; // Adjust as needed
    private final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4003;
    /**
     * Request code the settings resolution dialog returns with in onActivityResult.
     */
    private final int PERMISSION_REQUEST_LOCATION_SETTINGS = 4000;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 4001;
    private JSONArray jsonArray = new JSONArray();
    private LocationManager locationManager;
    /**
     * Minimum milliseconds between GPS updates; calculateSpeed is called with 1 second to match
     * it.
     */
    private final int LOCATION_UPDATE_INTERVAL = 1 * 1000; //1 sec
    /**
     * A latitude or longitude of exactly 0 is read as "no fix yet", so onLocationChanged skips the
     * speed step until a first position is stored.
     */
    private double mLatitude = 0.0, mLongitude = 0.0, mSpeed = 0.0;
    /**
     * Mean Earth radius in metres, used by calculateDistance.
     */
    private final double EARTH_RADIUS = 6371000;
    /**
     * Both counters are only incremented during a trip and are zeroed in unregisterSensor.
     */
    private int orientationCount = 0, touchCount = 0;
    /**
     * Delay in milliseconds between reposts of the touch runnable.
     */
    final long REFRESH_TIME = 100;
    /**
     * Records taken during a trip hold whatever mStopTimestamp holds at that moment;
     * saveAccelerationDataToFile overwrites each record's stop_time once the trip ends.
     */
    private String mStartTimestamp = "", mStopTimestamp = "";
    /**
     * Sample interval in milliseconds used when the sample field is empty; it is also written into
     * each record as "samples".
     */
    private final int RECORDS_INTERVAL = 5000;
    private EditText mEtLimit, mEtSampleTime;
    private RelativeLayout mRlMainScroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keep-screen-on flag is added before super.onCreate, so the display stays lit while
        // the recording loop runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telematics);
        //Initialize Views
        mIvBack = findViewById(R.id.iv_telematics_close);
        mLlTripButton = findViewById(R.id.ll_activate_button);
        mLlTripButton.setOnClickListener(this);
        // The trip button has both listeners: while a trip runs, the touch listener consumes
        // ACTION_UP and calls onClick itself; otherwise it returns false and the click listener
        // starts the trip.
        mLlTripButton.setOnTouchListener(mTripTouchListener);
        mTvTripButton = findViewById(R.id.tv_trip_button);
        mLlTelematicsMain = findViewById(R.id.ll_telematics_main);
        mTvSensorData = findViewById(R.id.tv_sensor_data);
        mTvVelocity = findViewById(R.id.tv_velocity);
        mTvAvgVelocity = findViewById(R.id.tv_avg);
        mTvRecordsSaved = findViewById(R.id.tv_records);
        mIvBack.setOnClickListener(this);
        mTvOrientationCount = findViewById(R.id.tv_orientation);
        mTvTouchCount = findViewById(R.id.tv_touch);
        mEtLimit = findViewById(R.id.et_acceleration);
        mEtSampleTime = findViewById(R.id.et_save);
        mRlMainScroll = findViewById(R.id.rl_main_scroll);
        // Touches anywhere on this layout are counted by mScrollTouchListener while a trip runs.
        mRlMainScroll.setOnTouchListener(mScrollTouchListener);
        mLlTelematicsHistory = findViewById(R.id.ll_telematics_history);
        mLlTelematicsHistory.setOnClickListener(this);

        mFontHeader = findViewById(R.id.textView3);
        mFontSensorLabel = findViewById(R.id.tv_sensor_data_label);
        mFontVelocityLabel = findViewById(R.id.tv_velocity_label);
        mFontAvgLabel = findViewById(R.id.tv_avg_label);
        mFontOrientationLabel = findViewById(R.id.tv_orientation_label);
        mFontTouchLabel = findViewById(R.id.tv_touch_label);
        mFontRecordLabel = findViewById(R.id.tv_records_label);
        mFontDrivingSumLabel = findViewById(R.id.tv_driving_sum);
        mFontDrivingSumSubtitleLabel = findViewById(R.id.tv_driving_sum_subtitle);
        mFontHistoryButtonLabel = findViewById(R.id.history_button_text);

        //Render custom font
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mFontSensorLabel, mFontVelocityLabel, mFontAvgLabel, mFontOrientationLabel, mFontTouchLabel, mFontRecordLabel);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mTvSensorData, mTvVelocity, mTvAvgVelocity,
                mTvOrientationCount, mTvTouchCount, mTvRecordsSaved, mEtLimit, mEtSampleTime);
        WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_bold, mFontDrivingSumLabel);
        WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_regular, mFontDrivingSumSubtitleLabel);
        WarpUtils.renderCustomFont(this, R.font.pf_square_sans_pro_medium, mFontHistoryButtonLabel, mTvTripButton);

        //Initialize Location Manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //Initialize the views value
        initViews();
    }

    @Override
    public void onResume() {
        // Nothing is unregistered here, so sensor, location and recording keep running while the
        // activity is paused.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A trip still running when the screen goes is ended and sent, as with the back key.
        if (mIsTripStarted) {
            stopLocationUpdates();
            unregisterSensor();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; clearing the flag afterwards stops the
        // coming onDestroy from stopping and sending the trip a second time.
        super.onBackPressed();
        if (mIsTripStarted) {
            mIsTripStarted = false;
            stopLocationUpdates();
            unregisterSensor();
        }
    }

    /**
     * Each event is smoothed, differenced against the previous smoothed values per elapsed second,
     * and its magnitude turned into the velocity shown and sampled.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Show the raw accelerometer values
        mTvSensorData.setText(Arrays.toString(event.values));
        // Accelerometer values 0, 1 and 2 are the x, y and z axes in m/s².
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Calculate the time difference between the current and previous acceleration values
        long currentTime = System.currentTimeMillis();
        // lastUpdate is moved forward at once so the next event measures its interval from this
        // one.
        long timeDiff = currentTime - lastUpdate;
        lastUpdate = currentTime;

        // Convert time difference to seconds
        float deltaTime = (float) timeDiff / 1000;

        // Apply a low-pass filter to remove high-frequency noise
        x = ALPHA * lastX + (1 - ALPHA) * x;
        y = ALPHA * lastY + (1 - ALPHA) * y;
        z = ALPHA * lastZ + (1 - ALPHA) * z;

        // Calculate the change in linear acceleration per second
        float deltaX = (x - lastX) / deltaTime;
        // Example: previous filtered (0,0,9.6), raw (6,0,9.6) 200 ms later gives filtered x 3,
        // deltaX 3/0.2 = 15 and magnitude 15, at or above the threshold, so velocity = 15 × 0.2 =
        // 3.0. A raw x of 2 would give magnitude 5 and velocity 0.
        float deltaY = (y - lastY) / deltaTime;
        float deltaZ = (z - lastZ) / deltaTime;

        // Calculate the linear acceleration magnitude
        float acceleration = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

        // Check if the device has stopped moving
        if (acceleration < STOP_THRESHOLD) {
            // Below STOP_THRESHOLD the velocity is set to zero rather than carried over, so each
            // event's value depends only on the current step.
            velocity = 0.0f; // Reset velocity to zero if the device has stopped moving
        } else {
            // Calculate the velocity from the acceleration over the elapsed time
            velocity = acceleration * deltaTime;
        }

        //Update Acceleration
        mAcceleration = velocity;

        // Display the velocity
        mTvVelocity.setText(String.format("%.1f", velocity) + " m/s^2");

        // Update the previous acceleration values
        lastX = x;
        // The filtered values, not the raw ones, are stored, so the next filter step and
        // difference build on the smoothed signal.
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    /**
     * Called from onCreate and after a trip stops; by then unregisterSensor has zeroed
     * orientationCount and touchCount, so the counters display 0.
     */
    private void initViews() {
        //Reset views
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");
        mTvOrientationCount.setText(String.valueOf(orientationCount));
        mTvTouchCount.setText(String.valueOf(touchCount));
        mTvRecordsSaved.setText(String.valueOf(touchCount));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_telematics_close) {
            onBackPressed();
        } else if (v.getId() == R.id.ll_telematics_history) {
            Intent nextPage = new Intent(this, TelematicsHistoryActivity.class);
            startActivity(nextPage);
        } else if (v.getId() == R.id.ll_activate_button) {
            // While a trip runs, mTripTouchListener consumes the button's ACTION_UP and calls
            // onClick directly, so this stop branch is reached through it.
            if (mIsTripStarted) {
                //Stop operation
                mIsTripStarted = false;
                mTvTripButton.setText(R.string.cos_dlg_start_trip);
                // Cut-off and sample fields are editable again only while no trip is running,
                // since the recording loop reads them on every sample.
                mEtLimit.setEnabled(true);
                mEtSampleTime.setEnabled(true);
                //Un-register sensor and stop operation
                stopLocationUpdates();
                unregisterSensor();
                //Reset values
                initViews();
            } else {
                //Start operation
                if (mEtLimit.getText().length() != 0) {
                    // A non-empty cut-off field is required to start; the sample field may stay
                    // empty and then RECORDS_INTERVAL applies.
                    mEtLimit.setEnabled(false);
                    mEtSampleTime.setEnabled(false);
                    // A fresh touch handler and runnable are made on each start; the runnable only
                    // reposts itself every REFRESH_TIME, starting on ACTION_DOWN in the scroll
                    // area and removed on ACTION_UP or when the trip stops.
                    mTouchHandler = new Handler();
                    mTouchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mTouchHandler.postDelayed(this, REFRESH_TIME);
                        }
                    };
                    //Request Location updates        //Register Sensor and start the recording operation
                    requestLocationUpdates();
                } else {
                    Snackbar.make(mLlTelematicsMain, "Please fill the Cut off field", Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    //Manage location permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant leads on to the settings check. A denial leaves the trip unstarted and the
        // fields editable again.
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION) {
            // An empty grantResults array, as when the request is interrupted, is handled as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableLocationSettings();
            } else {
                // Permission denied. Handle accordingly.
                mEtLimit.setEnabled(true);
                mEtSampleTime.setEnabled(true);
                Snackbar.make(mLlTelematicsMain, "Location Permission Denied", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The first fix only stores a position; each later fix derives speed from the distance to the
     * previous fix over an assumed 1 second. Example: latitude moving 0.0001° gives about 11.12 m,
     * so 40.03 km/h, floored and shown as "40.0 km/h".
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mIsTripStarted) {
            // Calculate speed if needed

            if (mLatitude != 0 && mLongitude != 0) {
                mSpeed = calculateSpeed(mLatitude, mLongitude, location.getLatitude(), location.getLongitude(), 1);
                mTvAvgVelocity.setText(String.format("%.1f", Math.floor(mSpeed)) + " km/h");
            }

            // Update latitude and longitude values
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();

        }
    }

    /**
     * Provider status and enable or disable events do not change the trip, so these callbacks are
     * empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Each switch to landscape or to portrait adds one during a trip, e.g. portrait to landscape
     * and back counts 2; orientations other than these two are not counted.
     */
    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mIsTripStarted) {
            // Check for device orientation change
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Device orientation changed to landscape
                orientationCount++;
                mTvOrientationCount.setText(String.valueOf(orientationCount));
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Device orientation changed to portrait
                orientationCount++;
                mTvOrientationCount.setText(String.valueOf(orientationCount));
            }
        }
    }

    /**
     * Returning true on ACTION_UP consumes the event, so the view's own click is not fired too and
     * the stop runs once, through onClick.
     */
    private final View.OnTouchListener mTripTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsTripStarted && event.getAction() == MotionEvent.ACTION_UP) {
                mTouchHandler.removeCallbacks(mTouchRunnable);
                onClick(v);
                return true;
            }
            return false;
        }
    };

    /**
     * Returning true on ACTION_DOWN keeps the rest of the gesture on this layout so the matching
     * ACTION_UP arrives here; outside a trip it returns false and touches pass on.
     */
    private final View.OnTouchListener mScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (mIsTripStarted) {  // Handle touch events
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch event started
                        touchCount++;
                        mTvTouchCount.setText(String.valueOf(touchCount));
                        mTouchHandler.post(mTouchRunnable);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Touch by hold event completed
                        mTouchHandler.removeCallbacks(mTouchRunnable);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
     * latitude, then the radian distance is multiplied by EARTH_RADIUS to give metres.
     */
    private double calculateDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double deltaLatitude = Math.toRadians(endLatitude - startLatitude);
        double deltaLongitude = Math.toRadians(endLongitude - startLongitude);
        double x = deltaLongitude * Math.cos(Math.toRadians((startLatitude + endLatitude) / 2));
        double y = deltaLatitude;
        return Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    /**
     * Metres per second times 3.6 gives km/h, e.g. 10 m in 1 s gives 36 km/h.
     */
    private double calculateSpeed(double startLatitude, double startLongitude, double endLatitude, double endLongitude, int timeInSeconds) {
        double distance = calculateDistance(startLatitude, startLongitude, endLatitude, endLongitude);
        return (distance / timeInSeconds) * 3.6f; // Convert m/s to km/h
    }


    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Without the fine location permission, the system dialog is shown and the start continues
        // in onRequestPermissionsResult; with it, the settings check runs directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            enableLocationSettings();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        try {
            // GPS only, at most once per LOCATION_UPDATE_INTERVAL and with no minimum distance, so
            // a fix arrives even when standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Returns "red" when the cut-off is above the current mAcceleration and "green" when it is
     * equal or below, e.g. cut-off 5 with 3.0 gives "red"; an empty field gives "". Text
     * Float.valueOf cannot parse throws NumberFormatException, which the runnable's JSONException
     * catch does not cover.
     */
    private String getCutOffLimit() {
        String limit = "";
        if (mEtLimit.getText().length() != 0) {
            if (Float.valueOf(mEtLimit.getText().toString()) > mAcceleration) {
                limit = "red";
            } else {
                limit = "green";
            }
        }
        return limit;
    }

    /**
     * Starts the accelerometer at SENSOR_DELAY_NORMAL and a Handler loop that adds one record per
     * sample interval, the first one at once.
     */
    private void registerSensor() {
        //Register sensor
        mStartTimestamp = String.valueOf(System.currentTimeMillis());
        // A new trip starts with no records, position or speed of the one before.
        mAccelerationTimestamps.clear();
        mLatitude = mLongitude = mSpeed = 0.0;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Snackbar.make(mLlTelematicsMain, "Sensor Registered", Snackbar.LENGTH_SHORT).show();
        // A one-element array so the anonymous Runnable can increment the count; a captured local
        // int could not be changed.
        int[] totalRecords = {0};
        mTvRecordsSaved.setText(String.valueOf(totalRecords[0]));

        mHandler = new Handler();
        // Each run snapshots the shared fields into a new record keyed by its own timestamp and
        // shows the running total.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jobj = new JSONObject();
                    JSONObject jobjData = new JSONObject();
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    jobjData.putOpt("acceleration", mAcceleration);
                    jobjData.putOpt("speed", mSpeed);
                    jobjData.putOpt("orientation_count", orientationCount);
                    jobjData.putOpt("touch_count", touchCount);
                    jobjData.putOpt("timestamp", timestamp);
                    jobjData.putOpt("start_time", mStartTimestamp);
                    jobjData.putOpt("stop_time", mStopTimestamp);
                    jobjData.putOpt("latitude", mLatitude);
                    jobjData.putOpt("longitude", mLongitude);
                    jobjData.putOpt("limit", getCutOffLimit());
                    // Example: a sample field of "2000" records every 2 s and stores 2000; an
                    // empty field uses 5000.
                    jobjData.putOpt("samples", TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.parseInt(mEtSampleTime.getText().toString()));
                    jobj.putOpt(timestamp, jobjData);
                    mAccelerationTimestamps.add(jobj);
                    totalRecords[0]++;
                    mTvRecordsSaved.setText(String.valueOf(totalRecords[0]));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(mLlTelematicsMain, "Runnable Failed", Snackbar.LENGTH_SHORT).show();
                } finally {
                    // Pending posts are removed and the new Handler is kept in mHandler, so
                    // unregisterSensor's removeCallbacks targets the handler holding the next
                    // post. The finally block reschedules even after a failed record.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = new Handler();
                    mHandler.postDelayed(this, TextUtils.isEmpty(mEtSampleTime.getText()) ? RECORDS_INTERVAL : Integer.parseInt(mEtSampleTime.getText().toString()));
                }
            }
        };

        // Start the periodic recording
        mHandler.post(mRunnable);
    }

    /**
     * The stop time is taken before saving so every record gets it. The counters are zeroed only
     * after the records already hold their values, and callbacks are removed before the array is
     * built.
     */
    private void unregisterSensor() {
        //Un-register sensor and stop operation
        mStopTimestamp = String.valueOf(System.currentTimeMillis());
        orientationCount = 0;
        touchCount = 0;
        mSensorManager.unregisterListener(this);
        mTvVelocity.setText("0.0 m/s^2");
        mTvAvgVelocity.setText("0.0 km/h");
        Snackbar.make(mLlTelematicsMain, "Sensor Unregistered", Snackbar.LENGTH_SHORT).show();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mTouchHandler != null) {
            mTouchHandler.removeCallbacks(mTouchRunnable);
        }
        saveAccelerationDataToFile();
    }

    /**
     * Builds a fresh array from the records in the order they were taken, sets each one's
     * stop_time, and sends it; nothing is written to a file here.
     */
    private void saveAccelerationDataToFile() {
        //Save data to json array
        jsonArray = new JSONArray();
        for (JSONObject jsonObject : mAccelerationTimestamps) {
            // Each record has exactly one key, its timestamp, so the first key gives the inner
            // data object.
            if (jsonObject.keys().hasNext()) {
                String parent = jsonObject.keys().next();
                JSONObject jobj = jsonObject.optJSONObject(parent);
                if (jobj != null) {
                    try {
                        jobj.put("stop_time", mStopTimestamp);
                    } catch (JSONException e) {
                        // A JSONException from put is rethrown unchecked and ends this pass before
                        // anything is sent.
                        throw new RuntimeException(e);
                    }
                }

            }
            jsonArray.put(jsonObject);
        }

        sendAccelerationDataToServer(jsonArray);
    }

    private void sendAccelerationDataToServer(JSONArray jsonArray) {
        WarplyManager.sendAccelerationDataToServer(jsonArray, mTelematicsCallback);
    }

    /**
     * Gives the send result only as a Snackbar; the records are not kept or retried after either
     * outcome.
     */
    private final CallbackReceiver<Integer> mTelematicsCallback = new CallbackReceiver<Integer>() {
        @Override
        public void onSuccess(Integer result) {
            Snackbar.make(mLlTelematicsMain, "Success sending data to server", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int errorCode) {
            Snackbar.make(mLlTelematicsMain, "Error sending data to server", Snackbar.LENGTH_SHORT).show();
        }
    };

    /**
     * Checks that the device settings allow high-accuracy location. Success starts the trip here;
     * RESOLUTION_REQUIRED shows the system dialog, whose answer comes back in onActivityResult;
     * the other handled failures show an error dialog and no trip starts.
     */
    private void enableLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder locationBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(TelematicsActivity.this);
        Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(locationBuilder.build());

        // Method to check whether user has turned on the GPS or not.
        result.addOnCompleteListener(task -> {
            try {
                // getResult rethrows the task's failure as ApiException when it failed with one,
                // which sends control to the catch below.
                task.getResult(ApiException.class);
                //When GPS is turned on already.
                mIsTripStarted = true;
                mTvTripButton.setText(R.string.cos_dlg_stop_trip);
                startLocationUpdates();
                //Register Sensor and start the recording operation
                registerSensor();
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    // Location settings are off but can be fixed by the user.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Asking the user to turn on the device LOCATION or GPS.
                            ResolvableApiException resolvableException = (ResolvableApiException) exception;
                            resolvableException.startResolutionForResult(TelematicsActivity.this, PERMISSION_REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException ee) {
                            Log.v("SendIntentException", ee.getMessage());
                            if (!isFinishing()) {
                                // Inside the lambda `this` is still the activity, so it serves as
                                // the dialog's context; isFinishing guards against showing it on a
                                // closing window.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.cos_telematics));
                                builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch (ClassCastException ee) {
                            Log.v("ClassCastException", ee.getMessage());
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.cos_telematics));
                                builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                        .setCancelable(false)
                                        .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                        break;
                    // The settings cannot be fixed from a dialog, so only an error is shown and
                    // the trip stays unstarted.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings can't be changed from here.
                        Log.v("SETTINGS_CHANGE_UNAVAILABLE", "SETTINGS_CHANGE_UNAVAILABLE");
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.cos_telematics));
                            builder.setMessage(getString(R.string.lbl_telematics_generic_error))
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Second half of the settings resolution started in enableLocationSettings: RESULT_OK starts
     * the trip exactly as the success branch there does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_LOCATION_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    mIsTripStarted = true;
                    mTvTripButton.setText(R.string.cos_dlg_stop_trip);
                    startLocationUpdates();
                    registerSensor();
                    break;
                // Refusing the location dialog gives the fields back and explains that location is
                // needed; control then falls through to default, which only breaks.
                case Activity.RESULT_CANCELED: {
                    mEtLimit.setEnabled(true);
                    mEtSampleTime.setEnabled(true);
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.cos_telematics));
                        builder.setMessage(getString(R.string.lbl_telematics_no_location))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.cos_dlg_positive_button2), (dialog, id) -> {
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                default:
                    break;
            }
        }
    }
}
