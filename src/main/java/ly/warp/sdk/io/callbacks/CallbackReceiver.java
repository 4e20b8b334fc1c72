package ly.warp.sdk.io.callbacks;

/**
 * Receives the answer of an SDK request on the main thread.
 */
public interface CallbackReceiver<T> {

    void onSuccess(T result);

    /**
     * The example host counts a call to either method as one answer.
     */
    void onFailure(int errorCode);
}
