package ly.warp.sdk.io.request;

/**
 * A fetch of the user's campaigns; within its cache time the last received list is answered.
 */
public class WarplyInboxRequest {

    private final long mCacheUpdateInterval;

    public WarplyInboxRequest() {
        // The default cache time is 5 * 60 * 1000 = 300000 ms, five minutes.
        this(5 * 60 * 1000);
    }

    public WarplyInboxRequest(long cacheUpdateIntervalMillis) {
        mCacheUpdateInterval = cacheUpdateIntervalMillis;
    }

    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }
}
