/*
 * Reads user_tag and nonTelco from the profile_metadata object of the consumer JSON. When that
 * object is absent, the tag is an empty string and nonTelco is false.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The user, with the profile values the wallet shows.
 */
public class Consumer {

    private final String userTag;
    private final boolean nonTelco;

    public Consumer(JSONObject json) {
        JSONObject profile = json.optJSONObject("profile_metadata");
        userTag = profile != null ? profile.optString("user_tag") : "";
        nonTelco = profile != null && profile.optBoolean("nonTelco");
    }

    public String getUserTag() {
        return userTag;
    }

    public boolean isNonTelco() {
        return nonTelco;
    }
}
