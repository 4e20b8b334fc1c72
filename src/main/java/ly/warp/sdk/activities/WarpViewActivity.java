/*
 * Hosts a full-screen web view that loads a page either by session UUID or by URL, chosen from the
 * launching intent, and lays a pulsing logo and a thin progress bar over it that hide once loading
 * reaches 100. While started, the activity is subscribed to the event bus: page-driven events
 * enqueue background workers, start or stop the step-counting service, or close the screen.
 * Permission and activity results are turned into callback events posted on the same bus. Static
 * helpers build the launch intents, and two static members (a handler and a refresh flag) are
 * shared with code outside the activity. When opened from a notification, it stores credentials
 * for the page and schedules a delayed, network-bound push-click report.
 */
package ly.warp.sdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.security.SecureRandom;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;
import ly.warp.sdk.services.EventCampaignCouponService;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.services.WarplyHealthService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.sdk.views.WarpView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WarpViewActivity extends WarpBaseActivity {

    private WarpView mWarpView;
    /**
     * Static, so every instance and outside callers share one handler; each onCreate replaces it,
     * and getMetersHandler hands it out.
     */
    private static Handler metersHandler;
    /**
     * Static flag that other code sets through setWebviewSupermarket; onStart uses it as a
     * one-shot request to refresh the page.
     */
    private static boolean mWebviewSupermarket = false;


    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>() {
        @Override
        public void onSuccess(CouponList result) {
        }

        @Override
        public void onFailure(int errorCode) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created first so getMetersHandler returns a live handler as soon as the
        // activity exists.
        metersHandler = new Handler();
        // Clears any refresh request left over from an earlier instance, so the first onStart does
        // not refresh a page that has just loaded.
        setWebviewSupermarket(false);
        WarplySessionManager.onCreateActivity(this);
        // Views must exist before setPageAccordingToIntent, which calls mWarpView to load the
        // page.
        initViews();
        Warply.getInitializer(this).init();
        setPageAccordingToIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first launch intent, and the page
        // would reload the old session.
        setIntent(intent);
        setPageAccordingToIntent();

    }

    @Override
    protected void onStart() {
        super.onStart();

        WarplySessionManager.onStartActivity(this);
        // The guard is needed because onStart can run again for the same instance, and EventBus
        // rejects registering a subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // When the flag is set, the page is told to refresh with the script
        // "webviewDidFocusRefresh(true);", and the flag is then cleared so the refresh happens
        // once per request.
        if (mWarpView != null && getWebviewSupermarket()) {
            String scriptSourceInit = "webviewDidFocusRefresh(" + String.valueOf(getWebviewSupermarket()) + ");";
            mWarpView.evaluateJavascript(scriptSourceInit, value -> {

            });
            setWebviewSupermarket(false);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        WarplySessionManager.onStopActivity(this);
        // Unregistering here pairs with the registration in onStart, so bus events reach this
        // activity only while it is started.
        EventBus.getDefault().unregister(this);
        WarplyManager.sendSteps(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metersHandler != null) {
            // A null token removes every pending callback and message on the shared handler, so
            // none of them runs against a destroyed activity.
            metersHandler.removeCallbacksAndMessages(null);

        }
        JSONObject params = new JSONObject();
        // Stores an empty JSON object over the parameters that setPageAccordingToIntent may have
        // saved, so tokens from this session are not left behind.
        WarpUtils.setWebviewParams(this, params);
        setWebviewSupermarket(false);
    }


    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first walks the web view's own history; the activity closes only once the page
            // cannot go back.
            if (mWarpView.canGoBack()) {
                mWarpView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Result 3001 becomes an "allow" or "deny" callback for the page; an empty grantResults
        // array, as from a cancelled request, counts as "deny".
        if (requestCode == 3001) {
            WarplyWebviewCallbackEventModel webviewCallbackEventModel = new WarplyWebviewCallbackEventModel();
            webviewCallbackEventModel.setRequestId(requestCode);
            webviewCallbackEventModel.setResponseCode(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "allow" : "deny");
            EventBus.getDefault().post(new WarplyEventBusManager(webviewCallbackEventModel));
        }

        // Result 5001 acts only when granted; the running-service check keeps a second copy of the
        // health service from being started and the activation event from being logged twice.
        if (requestCode == 5001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (!isMyServiceRunning(WarplyHealthService.class)) {
                LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                analyticsEvent.setEventName("loyalty_steps_activation");
                EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                Intent stepsServiceIntent = new Intent(this, WarplyHealthService.class);
                // From API 26 a background-started service must be a foreground service, so
                // startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(stepsServiceIntent);
                } else {
                    startService(stepsServiceIntent);
                }
                WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                pacingVisible.setVisible(true);
                EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results 3002 and 3003 are both reported to the page as "enabled" on RESULT_OK and
        // "disabled" for any other result code, including cancel.
        if (requestCode == 3002 ||
                requestCode == 3003) {

            WarplyWebviewActivityCallbackEventModel webviewCallbackEventModel = new WarplyWebviewActivityCallbackEventModel();
            webviewCallbackEventModel.setRequestId(requestCode);
            webviewCallbackEventModel.setResponseCode(resultCode == RESULT_OK ? "enabled" : "disabled");
            EventBus.getDefault().post(new WarplyEventBusManager(webviewCallbackEventModel));
        }

    }

    @Subscribe
    public void onMessageEvent(WarplyEventBusManager event) {
        // The checks are independent ifs, so one event carrying several payloads triggers every
        // matching branch.
        if (event.getQuestionnaire() != null) {
            OneTimeWorkRequest mywork =
                    new OneTimeWorkRequest.Builder(EventQuestionnaireService.class).build();
            WorkManager.getInstance(this).enqueue(mywork);

            Intent intent = new Intent();
            // Returns RESULT_OK to the caller before closing, after the questionnaire worker has
            // been queued.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        if (event.getCoupon() != null) {
            OneTimeWorkRequest mywork =
                    new OneTimeWorkRequest.Builder(EventCampaignCouponService.class).build();
            WorkManager.getInstance(this).enqueue(mywork);
        }
        // Only a hidden-pacing payload closes the screen; a visible one is ignored here.
        if (event.getPacing() != null && !event.getPacing().isVisible()) {
            finish();
        }
        if (event.getHealth() != null) {
            if (event.getHealth().isActivated()) {
                WarpUtils.setIsStepsManuallyStopped(this, false);
                if (!isMyServiceRunning(WarplyHealthService.class)) {
                    LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
                    analyticsEvent.setEventName("loyalty_steps_activation");
                    EventBus.getDefault().post(new WarplyEventBusManager(analyticsEvent));

                    Intent stepsServiceIntent = new Intent(this, WarplyHealthService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(stepsServiceIntent);
                    } else {
                        startService(stepsServiceIntent);
                    }
                    WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                    pacingVisible.setVisible(true);
                    EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
                }
            } else {
                // The manual-stop flag is stored before the service is stopped, so it records a
                // user choice rather than a crash.
                WarpUtils.setIsStepsManuallyStopped(this, true);
                Intent stepsServiceIntent = new Intent(this, WarplyHealthService.class);
                stopService(stepsServiceIntent);
                WarplyPacingEventModel pacingVisible = new WarplyPacingEventModel();
                pacingVisible.setVisible(false);
                // This activity is itself a subscriber, so the hidden-pacing event it posts here
                // also reaches the pacing check above and closes the screen.
                EventBus.getDefault().post(new WarplyEventBusManager(pacingVisible));
            }
        }

    }

    private void initViews() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.WHITE);

        ImageView ivLogo = new ImageView(this);
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ivLogoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(ivLogo, ivLogoParams);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(this));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        mWarpView = new WarpView(this, this, true);
        RelativeLayout.LayoutParams warpViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.setFitsSystemWindows(true);
        root.addView(mWarpView, warpViewParams);

        // A horizontal style is needed because the bar shows a 0 to 100 value rather than an
        // indefinite spinner.
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(WarpUtils.getHorizontalProgressDrawable(WarplyProperty.getProgressColor(this)));
        int progressHeightDp = 7;
        // Converts 7 dp to pixels with rounding; at density 2.0 that is 7 × 2.0 + 0.5 = 14.5,
        // truncated to 14 pixels.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (progressHeightDp * getResources().getDisplayMetrics().density + 0.5f));
        root.addView(progressBar, progressBarParams);
        // At 100 the logo and bar fade out; any lower value, as when a new page starts loading,
        // brings both back.
        mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                if (progressBar.getProgress() == 100) {
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.INVISIBLE);
                } else {
                    WarpUtils.animateVisibility(ivLogo, View.VISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.VISIBLE);
                }
            }
        });

        setContentView(root);
    }

    private void setPageAccordingToIntent() {
        Intent intent = getIntent();
        String sessionUUID = intent.getStringExtra("sessionUUID");

        // hasExtra guards against a missing extra; createIntentFromSessionUUID adds "source" only
        // when it is non-empty.
        if (intent.hasExtra("source") && intent.getStringExtra("source").equalsIgnoreCase("from_notification_status")) {
            JSONObject params = new JSONObject();
            try {
                // putOpt skips a key whose value is null, so a missing token or id leaves its key
                // out instead of failing.
                params.putOpt("web_id", WarpUtils.getWebId(this));
                params.putOpt("app_uuid", WarplyProperty.getAppUuid(this));
                params.putOpt("api_key", WarpUtils.getApiKey(this));
                params.putOpt("session_uuid", sessionUUID);
                params.putOpt("access_token", WarplyDBHelper.getInstance(this).getAuthValue("access_token"));
                params.putOpt("refresh_token", WarplyDBHelper.getInstance(this).getAuthValue("refresh_token"));
                params.putOpt("client_id", WarplyDBHelper.getInstance(this).getClientValue("client_id"));
                params.putOpt("client_secret", WarplyDBHelper.getInstance(this).getClientValue("client_secret"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The parameters are saved before the page is loaded below, so they are already stored
            // when it starts.
            WarpUtils.setWebviewParams(this, params);
            setUpPushEvents(sessionUUID);
        }

        // A session UUID found among the last received campaigns clears the inbox cache
        // timestamps.
        if (Warply.INSTANCE.getLastReceivedCampaigns() != null
                && Warply.INSTANCE.getLastReceivedCampaigns().containsUuid(sessionUUID)) {
            new WarplyPreferences(this).clearInboxLastCachedTimeStamps();
        }
        // The UUID wins over the URL; if both extras are missing, loadWarpUrl receives null.
        if (!TextUtils.isEmpty(sessionUUID)) {
            mWarpView.loadWarpSessionUUID(sessionUUID);
        } else {
            mWarpView.loadWarpUrl(getIntent().getStringExtra("sessionUrl"));
        }
    }

    private void setUpPushEvents(String sessionUUID) {
        WarplyAnalyticsManager.logUserEngagedPush(
                WarpJSONParser.createJSONObjectFromString("session_uuid", sessionUUID));
        // The report waits for a connected network and starts 20 to 60 minutes later, which
        // spreads reports from many devices over time.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest sendEvent =
                new OneTimeWorkRequest.Builder(PushEventsClickedWorkerService.class)
                        .setConstraints(constraints)
                        .setInitialDelay(defineRandomStart(), TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance(this).enqueue(sendEvent);
    }

    // Random delay between 20 and 60 minutes
    private int defineRandomStart() {
        // Both branches return 20 to 60 inclusive: nextInt(20, 61) excludes 61, and nextInt(41)
        // gives 0 to 40, so adding 20 gives 20 to 60.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ThreadLocalRandom.current().nextInt(20, 61);
        } else {
            SecureRandom rand = new SecureRandom();
            return (rand.nextInt((60 - 20) + 1) + 20);
        }
    }

    /**
     * Source is added only when non-empty, so a null source gives an intent that
     * setPageAccordingToIntent treats as a normal, non-notification launch.
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra("sessionUUID", sessionUUID);
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("source", source);
        }
        return intent;
    }

    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID) {
        return createIntentFromSessionUUID(context, sessionUUID, null);
    }

    /**
     * Sets only "sessionUrl", so setPageAccordingToIntent sees an empty session UUID and loads
     * this URL.
     */
    public static Intent createIntentFromURL(Context context, String url) {
        return new Intent(context, WarpViewActivity.class)
                .putExtra("sessionUrl", url);
    }

    public static Handler getMetersHandler() {
        return metersHandler;
    }

    public static boolean getWebviewSupermarket() {
        return mWebviewSupermarket;
    }

    public static void setWebviewSupermarket(boolean isLoaded) {
        mWebviewSupermarket = isLoaded;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name of each running service; on API 26 and later
        // the platform returns only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void checkBatteryOptimizationForWarplyHealth() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the user is sent to the battery-optimization settings only if the app is
            // not yet exempt, with request code 6001.
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                @SuppressLint("BatteryLife")
                Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivityForResult(intent, 6001);
            }
        }
    }


}
