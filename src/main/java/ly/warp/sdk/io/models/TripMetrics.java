/*
 * Reads one trip's metrics from server JSON once: average speed and total kilometres as doubles,
 * and the trip count and four scores as ints. Nothing changes them after construction.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/** One trip's metrics as the server works them out (scores 0-100). */
public class TripMetrics {
    private final double avgSpeed, totalKM;
    private final int numOfTrips, overallScore, overallFocus, readinessScore, smoothnessScore;

    public TripMetrics(JSONObject json) {
        // optDouble without a fallback gives NaN for a missing key, so a missing speed or distance
        // would be formatted as NaN. optInt gives 0 for a missing key.
        avgSpeed = json.optDouble("avg_speed");
        totalKM = json.optDouble("total_km");
        numOfTrips = json.optInt("num_of_trips");
        overallScore = json.optInt("overall_score");
        overallFocus = json.optInt("overall_focus");
        readinessScore = json.optInt("readiness_score");
        smoothnessScore = json.optInt("smoothness_score");
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public int getNumOfTrips() {
        return numOfTrips;
    }

    public int getOverallScore() {
        return overallScore;
    }

    public int getOverallFocus() {
        return overallFocus;
    }

    public int getReadinessScore() {
        return readinessScore;
    }

    public int getSmoothnessScore() {
        return smoothnessScore;
    }

    public double getTotalKM() {
        return totalKM;
    }
}
