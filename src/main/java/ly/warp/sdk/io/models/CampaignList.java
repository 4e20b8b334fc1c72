/*
 * Holds the campaigns built from a JSON array, and a null array gives an empty list. containsUuid
 * answers with a linear scan that compares each session uuid using equals.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;

import java.util.ArrayList;

public class CampaignList extends ArrayList<Campaign> {

    public CampaignList() {
    }

    public CampaignList(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            add(new Campaign(json.optJSONObject(i)));
        }
    }

    public boolean containsUuid(String sessionUUID) {
        for (Campaign campaign : this) {
            if (campaign.getSessionUUID().equals(sessionUUID)) {
                return true;
            }
        }
        return false;
    }
}
