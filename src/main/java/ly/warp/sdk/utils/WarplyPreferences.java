package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's cache stamps, kept in the app's shared preferences.
 */
public class WarplyPreferences {

    private static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";
    private static final String KEY_INBOX_LAST_CACHED = "inbox_last_cached_";

    private final SharedPreferences mPreferences;

    public WarplyPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getInboxLastCachedTimeStamp() {
        return mPreferences.getLong(KEY_INBOX_LAST_CACHED + "campaigns", 0);
    }

    public void saveInboxLastCachedTimeStamp(long timeMillis) {
        mPreferences.edit().putLong(KEY_INBOX_LAST_CACHED + "campaigns", timeMillis).apply();
    }

    /**
     * Forgets when each inbox was last cached, so the next inbox fetch asks the server again.
     */
    public void clearInboxLastCachedTimeStamps() {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(KEY_INBOX_LAST_CACHED)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
