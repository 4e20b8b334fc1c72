package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

/**
 * Posts the queued push events (the opened notifications).
 * The request is started here and answers on the main thread, so the work is done once it is sent.
 */
public class PushEventsClickedWorkerService extends Worker {

    public PushEventsClickedWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Warply.getInitializer(getApplicationContext());
        WarplyAnalyticsManager.sendEvents(getApplicationContext(), true);
        return Result.success();
    }
}
