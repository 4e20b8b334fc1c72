package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** A past trip as the history lists it: its id and when it started (ms since the epoch). */
public class TelematicsHistory {
    private final int tripId;
    private final long startTime;

    public TelematicsHistory(JSONObject json) {
        // A missing trip_id gives -1, and a missing start_time gives 0, the epoch.
        tripId = json.optInt("trip_id", -1);
        startTime = json.optLong("start_time");
    }

    public int getTripId() {
        return tripId;
    }

    public long getStartTime() {
        return startTime;
    }
}
