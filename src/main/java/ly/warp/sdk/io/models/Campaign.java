/*
 * Reads a campaign's session uuid and opened flag from JSON once. A missing key gives an empty
 * string or false.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Campaign {

    private final String sessionUUID;
    private final boolean opened;

    public Campaign(JSONObject json) {
        sessionUUID = json.optString("session_uuid");
        opened = json.optBoolean("opened");
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public boolean isOpened() {
        return opened;
    }
}
