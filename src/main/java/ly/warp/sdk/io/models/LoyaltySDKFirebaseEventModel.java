package ly.warp.sdk.io.models;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event the SDK tells the host app, with its name and parameters.
 */
public class LoyaltySDKFirebaseEventModel {

    /**
     * Null until setEventName is called.
     */
    private String eventName;
    /**
     * Created once and returned as is, so callers' changes show in the event. A repeated key
     * replaces the earlier value.
     */
    private final Map<String, String> parameters = new HashMap<>();

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }
}
