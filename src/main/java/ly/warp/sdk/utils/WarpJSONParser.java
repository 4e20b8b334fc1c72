/*
 * Builds a one-entry JSONObject, e.g. ("a", "b") gives {"a":"b"}; putOpt adds nothing when key or
 * value is null, which leaves an empty object.
 */
package ly.warp.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpJSONParser {

    public static JSONObject createJSONObjectFromString(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
