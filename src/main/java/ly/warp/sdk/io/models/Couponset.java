package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;

public class Couponset implements Serializable {

    public static final String TYPE_SUPERMARKET = "supermarket";

    private final String uuid, name, type;

    public Couponset(JSONObject json) {
        uuid = json.optString("uuid");
        name = json.optString("name");
        type = json.optString("type");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
