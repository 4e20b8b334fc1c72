// The server stand-in's telematics endpoints (see PlatformServer). State: "trips" [{trip_id, start_time,
// records: [record], rating}], a record being what TelematicsActivity takes every sample period (acceleration,
// speed km/h, orientation_count, touch_count, timestamp, start_time, stop_time, latitude, longitude, limit, samples).
// Rules:
// - An upload's records (each sent as {"<timestamp>": record}) are grouped by their start_time; each group becomes a
//   new trip with the next id (highest id + 1). The answer is the number of new trips.
// - Metrics of a trip, out of its records: avg_speed is the mean speed, one decimal; num_of_trips is how many trips
//   are kept; total_km is the great-circle distance along the records' coordinates in order, leaving out records
//   without a fix (latitude or longitude 0), three decimals; overall_score is the percent of records whose
//   acceleration stayed under the cut-off (limit "red": the cut-off was greater; "green": it reached the cut-off);
//   smoothness_score is the percent of consecutive record pairs on the same side of the cut-off (100 for fewer than
//   two records); overall_focus is 100 less 10 per touch and readiness_score 100 less 10 per orientation change
//   (the highest counts in the records, which count up during a trip), neither below 0. Percents are rounded.
// - A rating is kept on the trip (a later one replaces it); the answer is the trip id.
// - An unknown trip id is refused with status 404.
package platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class TelematicsEndpoints {

    static void install(PlatformServer server) {
        server.route("/telematics/trips/add", body -> {
            Map<Long, JSONArray> groups = new LinkedHashMap<>();
            JSONArray uploaded = body.getJSONArray("records");
            for (int i = 0; i < uploaded.length(); i++) {
                JSONObject wrapper = uploaded.getJSONObject(i);
                JSONObject record = wrapper.getJSONObject(wrapper.keys().next());
                groups.computeIfAbsent(record.getLong("start_time"), start -> new JSONArray()).put(record);
            }
            JSONArray trips = server.list("trips");
            int added = 0, nextId = 1;
            for (int t = 0; t < trips.length(); t++) {
                nextId = Math.max(nextId, trips.getJSONObject(t).getInt("trip_id") + 1);
            }
            for (Map.Entry<Long, JSONArray> group : groups.entrySet()) {
                trips.put(new JSONObject().put("trip_id", nextId + added++).put("start_time", group.getKey()).put("records", group.getValue()));
            }
            return added;
        });
        server.route("/telematics/trips", body -> {
            JSONArray history = new JSONArray();
            for (int t = 0; t < server.list("trips").length(); t++) {
                JSONObject trip = server.list("trips").getJSONObject(t);
                history.put(new JSONObject().put("trip_id", trip.getInt("trip_id")).put("start_time", trip.getLong("start_time")));
            }
            return history;
        });
        server.route("/telematics/metrics", body -> metrics(server, trip(server, body.getInt("trip_id")).getJSONArray("records")));
        server.route("/telematics/rate", body -> {
            JSONObject trip = trip(server, body.getInt("trip_id"));
            trip.put("rating", body.getBoolean("positive"));
            return trip.getInt("trip_id");
        });
    }

    private static JSONObject trip(PlatformServer server, int id) throws JSONException, PlatformServer.Refused {
        JSONObject trip = find(server.list("trips"), "trip_id", id);
        if (trip == null) {
            throw new PlatformServer.Refused(404, "no trip " + id);
        }
        return trip;
    }

    private static JSONObject find(JSONArray trips, String key, long value) throws JSONException {
        for (int t = 0; t < trips.length(); t++) {
            if (trips.getJSONObject(t).getLong(key) == value) {
                return trips.getJSONObject(t);
            }
        }
        return null;
    }

    private static JSONObject metrics(PlatformServer server, JSONArray records) throws JSONException {
        int n = records.length(), under = 0, steady = 0, touches = 0, turns = 0;
        double speed = 0, km = 0;
        JSONObject fix = null;
        for (int i = 0; i < n; i++) {
            JSONObject r = records.getJSONObject(i);
            speed += r.getDouble("speed");
            under += "red".equals(r.optString("limit")) ? 1 : 0;
            if (i > 0 && r.optString("limit").equals(records.getJSONObject(i - 1).optString("limit"))) {
                steady++;
            }
            touches = Math.max(touches, r.getInt("touch_count"));
            turns = Math.max(turns, r.getInt("orientation_count"));
            if (r.getDouble("latitude") != 0 && r.getDouble("longitude") != 0) {
                if (fix != null) {
                    km += distance(fix.getDouble("latitude"), fix.getDouble("longitude"), r.getDouble("latitude"), r.getDouble("longitude"));
                }
                fix = r;
            }
        }
        return new JSONObject()
                .put("avg_speed", n == 0 ? 0 : Math.round(speed / n * 10) / 10.0)
                .put("num_of_trips", server.list("trips").length())
                .put("total_km", Math.round(km * 1000) / 1000.0)
                .put("overall_score", n == 0 ? 0 : Math.round(100f * under / n))
                .put("smoothness_score", n < 2 ? 100 : Math.round(100f * steady / (n - 1)))
                .put("overall_focus", Math.max(0, 100 - 10 * touches))
                .put("readiness_score", Math.max(0, 100 - 10 * turns));
    }

    /** Great-circle (haversine) distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
