package ly.warp.sdk.utils.managers;

import android.app.Activity;

import ly.warp.sdk.Warply;

/**
 * Tells the analytics manager when the user's session starts (the first SDK screen is started)
 * and ends (the last one is stopped).
 */
public class WarplySessionManager {

    /**
     * Started SDK screens; the session starts when this goes from 0 to 1 and ends when it goes
     * from 1 to 0.
     */
    private static int mStartedActivities = 0;

    public static void onCreateActivity(Activity activity) {
        Warply.getInitializer(activity);
    }

    public static void onStartActivity(Activity activity) {
        if (mStartedActivities++ == 0) {
            WarplyAnalyticsManager.logTrackersEvent(activity, "session", "start");
        }
    }

    public static void onStopActivity(Activity activity) {
        // A stop with no matching start leaves the count at 0 and logs nothing.
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            WarplyAnalyticsManager.logTrackersEvent(activity, "session", "end");
        }
    }
}
