package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Refreshes the user's coupons after the page reports a coupon won.
 * The fetch is started here and runs on a background thread; the work ends once it is started, and
 * the answer fills WarplyManagerHelper on the main thread.
 */
public class EventCampaignCouponService extends Worker {

    public EventCampaignCouponService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The SDK is set up first, so the fetch has a context even when no screen has started it.
        Warply.getInitializer(getApplicationContext());
        WarplyManager.getUserCouponsWithCouponsets(new SimpleCallbackReceiver<CouponList>() {
            // Left empty because the fetch itself fills WarplyManagerHelper.
            @Override
            public void onSuccess(CouponList result) {
            }
        });
        // Success means the fetch was started, not that it worked; a failed fetch is not retried
        // by this work.
        return Result.success();
    }
}
