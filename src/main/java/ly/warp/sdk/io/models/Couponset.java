/*
 * Reads a couponset's uuid and type from JSON, each empty when absent. TYPE_SUPERMARKET is the
 * type text the loyalty screens compare against.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;

public class Couponset implements Serializable {

    public static final String TYPE_SUPERMARKET = "supermarket";

    private final String uuid, type;

    public Couponset(JSONObject json) {
        uuid = json.optString("uuid");
        type = json.optString("type");
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }
}
