package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Campaign {

    private final String sessionUUID;
    private final String title;
    private final String subtitle;
    private final String logoUrl;
    private final boolean opened;

    public Campaign(JSONObject json) {
        sessionUUID = json.optString("session_uuid");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        logoUrl = json.optString("logo_url");
        opened = json.optBoolean("opened");
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isOpened() {
        return opened;
    }
}
