package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.database.Cursor;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues analytics events in the local store and posts the queue to the server; the rows the
 * server took are deleted, and what fails stays queued for the next post.
 */
public class WarplyAnalyticsManager {

    public static void logTrackersEvent(Context context, String type, String name) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("name", name);
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WarplyDBHelper.getInstance(context).addRequest("custom_analytics", event.toString(), false);
        sendEvents(context, false);
    }

    public static void logUserEngagedPush(JSONObject session) {
        Context context = Warply.getWarplyContext();
        JSONObject event = new JSONObject();
        try {
            event.put("action", "engaged");
            event.put("session", session);
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WarplyDBHelper.getInstance(context).addPushRequest("notifications", event.toString(), false);
        sendEvents(context, true);
    }

    /**
     * Posts the queued events (the push queue, or the requests queue).
     */
    public static void sendEvents(Context context, final boolean push) {
        final WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        final List<Long> ids = new ArrayList<>();
        JSONArray events = new JSONArray();
        try (Cursor cursor = push ? db.getAllPushRequests() : db.getAllRequests()) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                events.put(new JSONObject().put("microapp", cursor.getString(1)).put("entity", new JSONObject(cursor.getString(2))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ids.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WarplyManager.request("/events", body, result -> (Integer) result, new CallbackReceiver<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                Long[] sent = ids.toArray(new Long[0]);
                if (push) {
                    db.deletePushRequests(sent);
                } else {
                    db.deleteRequests(sent);
                }
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
    }
}
