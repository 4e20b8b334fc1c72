/*
 * Each setting is a key in one private shared-preferences file, read with a default when absent.
 * Writes use apply, which updates the in-memory value at once and saves to disk in the background.
 * The view helpers keep no state and build a new animation or drawable on every call.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The SDK's stored settings (in the app's shared preferences) and small view helpers.
 */
public class WarpUtils {

    /**
     * Changing this file name or any key below makes the code stop finding values already stored
     * under the old name.
     */
    private static final String PREFERENCES_NAME = "ly.warp.sdk.utils";
    private static final String KEY_WEB_ID = "web_id";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_WEBVIEW_PARAMS = "webview_params";
    private static final String KEY_STEPS_MANUALLY_STOPPED = "steps_manually_stopped";
    private static final String KEY_USER_NON_TELCO = "user_non_telco";
    private static final String KEY_USER_TAG = "user_tag";
    private static final String KEY_STEPS = "steps";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getWebId(Context context) {
        return getPreferences(context).getString(KEY_WEB_ID, "");
    }

    public static void setWebId(Context context, String webId) {
        getPreferences(context).edit().putString(KEY_WEB_ID, webId).apply();
    }

    public static String getApiKey(Context context) {
        return getPreferences(context).getString(KEY_API_KEY, "");
    }

    public static void setApiKey(Context context, String apiKey) {
        getPreferences(context).edit().putString(KEY_API_KEY, apiKey).apply();
    }

    /**
     * Stored as the object's JSON text, so params must not be null; getWebviewParams returns that
     * text, or the text of an empty JSON object when nothing has been stored.
     */
    public static void setWebviewParams(Context context, JSONObject params) {
        getPreferences(context).edit().putString(KEY_WEBVIEW_PARAMS, params.toString()).apply();
    }

    public static String getWebviewParams(Context context) {
        return getPreferences(context).getString(KEY_WEBVIEW_PARAMS, "{}");
    }

    /** The steps counted and not yet sent to the server. */
    public static int getSteps(Context context) {
        return getPreferences(context).getInt(KEY_STEPS, 0);
    }

    /**
     * WarplyHealthService adds to the count by reading getSteps and writing back the sum through
     * this setter.
     */
    public static void setSteps(Context context, int steps) {
        getPreferences(context).edit().putInt(KEY_STEPS, steps).apply();
    }

    public static void setIsStepsManuallyStopped(Context context, boolean stopped) {
        getPreferences(context).edit().putBoolean(KEY_STEPS_MANUALLY_STOPPED, stopped).apply();
    }

    public static boolean getUserNonTelco(Context context) {
        return getPreferences(context).getBoolean(KEY_USER_NON_TELCO, false);
    }

    public static void setUserNonTelco(Context context, boolean nonTelco) {
        getPreferences(context).edit().putBoolean(KEY_USER_NON_TELCO, nonTelco).apply();
    }

    public static String getUserTag(Context context) {
        return getPreferences(context).getString(KEY_USER_TAG, "");
    }

    public static void setUserTag(Context context, String userTag) {
        getPreferences(context).edit().putString(KEY_USER_TAG, userTag).apply();
    }

    /**
     * Ignores the context and returns the default locale's language code, for example "en".
     */
    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Loads the font once and applies it to every given view, and changes nothing when no views
     * are passed; ResourcesCompat.getFont throws Resources.NotFoundException when the font
     * resource does not exist.
     */
    public static void renderCustomFont(Context context, @FontRes int font, TextView... views) {
        Typeface typeface = ResourcesCompat.getFont(context, font);
        for (TextView view : views) {
            view.setTypeface(typeface);
        }
    }

    /**
     * Fades from full opacity to 30% in 700 ms and then back, forever: REVERSE makes each repeat
     * run backwards, so one full pulse lasts 1400 ms. The caller must cancel or clear the
     * animation to stop it.
     */
    public static Animation getPulseAnimation() {
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(700);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }

    public static Drawable getHorizontalProgressDrawable(int color) {
        // ClipDrawable shows a share of the colour by its level, from 0 (nothing) to 10000 (all),
        // clipped from the start edge; a level of 5000 shows the first half, as a progress bar
        // would.
        return new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL);
    }

    public static void animateVisibility(View view, int visibility) {
        // Returning early keeps a repeat call with the current visibility from replaying the fade.
        if (view.getVisibility() == visibility) {
            return;
        }
        // Fades in when becoming VISIBLE and fades out otherwise; INVISIBLE and GONE are treated
        // alike.
        Animation fade = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        // The new visibility takes effect at once, and the fade then plays over the view for 300
        // ms.
        view.setVisibility(visibility);
        view.startAnimation(fade);
    }
}
