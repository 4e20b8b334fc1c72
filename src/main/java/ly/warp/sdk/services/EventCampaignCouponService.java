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
 * The request is started here and answers on the main thread, so the work is done once it is sent.
 */
public class EventCampaignCouponService extends Worker {

    public EventCampaignCouponService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Warply.getInitializer(getApplicationContext());
        WarplyManager.getUserCouponsWithCouponsets(new SimpleCallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
            }
        });
        return Result.success();
    }
}
