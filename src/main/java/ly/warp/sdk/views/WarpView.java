package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.warp.sdk.io.models.CouponEventModel;
import ly.warp.sdk.io.models.HealthEventModel;
import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.WarplyPacingEventModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The campaign web view: loads a campaign page (base URL + "/campaign/" + session uuid) or a URL,
 * and, when asked, gives the page the JavaScript interface {@link #JS_INTERFACE}, through which
 * the page reports what happened as WarplyEventBusManager events on the main thread.
 */
public class WarpView extends WebView {

    /**
     * The name the page uses to reach WarpInterface.
     */
    public static final String JS_INTERFACE = "WarplyInterface";

    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int newProgress);
    }

    private ProgressChangeListener mProgressChangeListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WarpView(Context context, Activity activity, boolean withJavascriptInterface) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Without a WebViewClient, links the page follows would be handed to another app instead
        // of loading here.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and is dropped when no listener is set.
                if (mProgressChangeListener != null) {
                    mProgressChangeListener.onProgressChanged(view, newProgress);
                }
            }
        });
        // The page can call the interface only with the flag; rows built by CampaignItemWebHolder
        // pass false.
        if (withJavascriptInterface) {
            addJavascriptInterface(new WarpInterface(), JS_INTERFACE);
        }
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressChangeListener = listener;
    }

    public void loadWarpSessionUUID(String sessionUUID) {
        loadUrl(WarplyProperty.getBaseURL(getContext()) + "/campaign/" + sessionUUID);
    }

    public void loadWarpUrl(String url) {
        // A null or empty URL is ignored and the current page stays.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    /** What the page calls; the bridge calls it on its own thread, so events are posted on the main one. */
    public class WarpInterface {

        private void post(WarplyEventBusManager event) {
            new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(event));
        }

        /** The stored web view params (JSON text): the session and client values of a notification launch. */
        @JavascriptInterface
        public String getParams() {
            return WarpUtils.getWebviewParams(getContext());
        }

        @JavascriptInterface
        public void questionnaireDone() {
            post(new WarplyEventBusManager(new QuestionnaireEventModel()));
        }

        @JavascriptInterface
        public void couponWon() {
            post(new WarplyEventBusManager(new CouponEventModel()));
        }

        @JavascriptInterface
        public void setPacingVisible(boolean visible) {
            WarplyPacingEventModel pacing = new WarplyPacingEventModel();
            pacing.setVisible(visible);
            post(new WarplyEventBusManager(pacing));
        }

        @JavascriptInterface
        public void setStepsActivated(boolean activated) {
            HealthEventModel health = new HealthEventModel();
            health.setActivated(activated);
            post(new WarplyEventBusManager(health));
        }
    }
}
