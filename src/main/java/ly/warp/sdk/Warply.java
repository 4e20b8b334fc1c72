package ly.warp.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: a host app calls {@code Warply.getInitializer(context).init()} once.
 */
public enum Warply {
    /**
     * The single enum constant makes this a process-wide singleton.
     */
    INSTANCE;

    private Context mContext;
    private CampaignList mLastReceivedCampaigns;
    private boolean mRegistering;

    public static Warply getInitializer(Context context) {
        // Only the application context is kept, so the singleton holds no activity. Each call
        // replaces the stored context.
        INSTANCE.mContext = context.getApplicationContext();
        return INSTANCE;
    }

    public static Context getWarplyContext() {
        return INSTANCE.mContext;
    }

    /** The campaigns of the last inbox fetch (null before the first one). */
    public CampaignList getLastReceivedCampaigns() {
        return mLastReceivedCampaigns;
    }

    public void setLastReceivedCampaigns(CampaignList campaigns) {
        mLastReceivedCampaigns = campaigns;
    }

    /**
     * Registers the device with the server unless it has been registered, and stores the web id,
     * api key and client access the server gives. While a registration is on its way, a second
     * call starts none.
     */
    public void init() {
        final Context context = mContext;
        // A stored web id means registration is done. The flag stops a second request while one is
        // still pending.
        if (mRegistering || !TextUtils.isEmpty(WarpUtils.getWebId(context))) {
            return;
        }
        mRegistering = true;
        JSONObject device = new JSONObject();
        try {
            device.put("app_uuid", WarplyProperty.getAppUuid(context));
            device.put("platform", "android");
            device.put("os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WarplyManager.request("/register", device, result -> (JSONObject) result, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The flag is cleared on both outcomes, so after a failure the next init()
                // registers again.
                mRegistering = false;
                // A key missing from the answer is stored as an empty string, since optString
                // gives "" for it.
                WarpUtils.setWebId(context, result.optString("web_id"));
                WarpUtils.setApiKey(context, result.optString("api_key"));
                WarplyDBHelper.getInstance(context).saveClientAccess(result.optString("client_id"), result.optString("client_secret"));
            }

            @Override
            public void onFailure(int errorCode) {
                mRegistering = false;
            }
        });
    }
}
