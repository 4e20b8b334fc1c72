package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

/**
 * Posts the queued push events (the opened notifications).
 * The post is handed to the analytics sender thread and the work ends once it is handed on; what
 * the post fails to send stays queued for the next post.
 */
public class PushEventsClickedWorkerService extends Worker {

    public PushEventsClickedWorkerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The SDK is set up first, so the post has a context even when no screen has started it.
        Warply.getInitializer(getApplicationContext());
        // true picks the push queue, not the requests queue.
        WarplyAnalyticsManager.sendEvents(getApplicationContext(), true);
        // Success once the post is handed on, so WorkManager never retries it; the rows stay
        // queued instead.
        return Result.success();
    }
}
