package ly.warp.sdk.io.callbacks;

/**
 * A receiver that only needs the successful answers: failures are ignored.
 */
public abstract class SimpleCallbackReceiver<T> implements CallbackReceiver<T> {

    /**
     * Subclasses need to give only onSuccess; a failure then does nothing.
     */
    @Override
    public void onFailure(int errorCode) {
    }
}
