/*
 * Every getter reads the manifest meta-data afresh through PackageManager and falls back to a
 * default when a key, or the whole meta-data, is absent. Nothing is cached, so the values are
 * always the ones packaged with the app.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import ly.warp.sdk.R;

/**
 * The SDK's settings, read from the host app's manifest meta-data:
 * Uuid (the app uuid), BaseURL (the platform server), ProgressDrawable (a drawable resource)
 * and ProgressColor (a colour such as #1E88E5).
 */
public class WarplyProperty {

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none; returning an empty Bundle lets
            // every getter use its default.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static String getAppUuid(Context context) {
        return getMetaData(context).getString("Uuid", "");
    }

    public static String getBaseURL(Context context) {
        return getMetaData(context).getString("BaseURL", "");
    }

    public static int getProgressColor(Context context) {
        String color = getMetaData(context).getString("ProgressColor");
        // Color.parseColor turns "#1E88E5" into 0xFF1E88E5 and throws IllegalArgumentException on
        // text it cannot parse; a missing key gives gray.
        return color != null ? Color.parseColor(color) : Color.GRAY;
    }

    public static Drawable getProgressDrawable(Context context) {
        int drawable = getMetaData(context).getInt("ProgressDrawable");
        // Bundle.getInt gives 0 for a missing key, and 0 is not a valid resource id, so the
        // placeholder is used.
        return ContextCompat.getDrawable(context, drawable != 0 ? drawable : R.drawable.ic_progress_placeholder);
    }
}
