package example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.MyRewardsFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import java.util.Collections;

/**
 * An app's part: it starts the SDK, fetches what the wallet shows, hands in its own services' data
 * and hosts the SDK's wallet fragment.
 */
public class ExampleHostActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Warply.getInitializer(this).init();

        // the app's own vouchers and deals services
        WarplyManagerHelper.setShowVouchersBanner("true");
        WarplyManagerHelper.setActiveDFYCoupons(Collections.singletonList("deal"));

        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);

        // the wallet is shown once the four fetches have answered
        CallbackReceiver<Object> fetched = new CallbackReceiver<Object>() {
            private int mAnswers = 0;

            @Override
            public void onSuccess(Object result) {
                // A success is counted the same as a failure, so each fetch gives exactly one
                // answer. The wallet then appears after four answers, whatever their outcome.
                onFailure(0);
            }

            @Override
            public void onFailure(int errorCode) {
                // The count equals 4 only once, so the fragment is added at most once. Answers
                // past the fourth do nothing. The isFinishing check keeps the add from being
                // committed into an activity that is closing.
                if (++mAnswers == 4 && !isFinishing()) {
                    getSupportFragmentManager().beginTransaction().add(container.getId(), MyRewardsFragment.newInstance()).commit();
                }
            }
        };
        // The raw cast lets one Object receiver serve four fetches whose results have different
        // types.
        WarplyManager.getConsumer((CallbackReceiver) fetched);
        WarplyManager.getUserCouponsWithCouponsets((CallbackReceiver) fetched);
        WarplyManager.getUnifiedCouponsDeals((CallbackReceiver) fetched);
        WarplyManager.getMarketPassDetails((CallbackReceiver) fetched);
    }
}
