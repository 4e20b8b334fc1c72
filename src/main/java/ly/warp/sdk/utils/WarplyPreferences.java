package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's cache stamps, kept in the app's shared preferences.
 */
public class WarplyPreferences {

    /**
     * A separate file from the settings in WarpUtils.
     */
    private static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";
    private static final String KEY_INBOX_LAST_CACHED = "inbox_last_cached";

    private final SharedPreferences mPreferences;

    public WarplyPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getInboxLastCachedTimeStamp() {
        // 0 when never saved, which is older than any cache time.
        return mPreferences.getLong(KEY_INBOX_LAST_CACHED, 0);
    }

    public void saveInboxLastCachedTimeStamp(long timeMillis) {
        mPreferences.edit().putLong(KEY_INBOX_LAST_CACHED, timeMillis).apply();
    }

    /**
     * Forgets when the inbox was last cached, so the next inbox fetch asks the server again.
     */
    public void clearInboxLastCachedTimeStamps() {
        // After this the stamp reads as 0 again.
        mPreferences.edit().remove(KEY_INBOX_LAST_CACHED).apply();
    }
}
