package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Refreshes the consumer after the page reports a finished questionnaire (its user tag may change).
 * The request is started here and answers on the main thread, so the work is done once it is sent.
 */
public class EventQuestionnaireService extends Worker {

    public EventQuestionnaireService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Warply.getInitializer(getApplicationContext());
        WarplyManager.getConsumer(new SimpleCallbackReceiver<Consumer>() {
            @Override
            public void onSuccess(Consumer result) {
            }
        });
        return Result.success();
    }
}
