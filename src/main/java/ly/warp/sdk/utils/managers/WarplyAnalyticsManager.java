package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.database.Cursor;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues analytics events in the local store and posts the queue to the server; the rows the
 * server took are deleted, and what fails stays queued for the next post.
 */
public class WarplyAnalyticsManager {

    // One post at a time, so an event is never read for a second post while the first is on its way.
    private static final ExecutorService mSender = Executors.newSingleThreadExecutor();

    /**
     * Queues the event, then posts the requests queue at once. A JSONException leaves the
     * remaining fields out of the event.
     */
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

    /** Queues the opened push; PushEventsClickedWorkerService posts it later. */
    public static void logUserEngagedPush(JSONObject session) {
        // Uses the context Warply holds, so the SDK must be set up first.
        Context context = Warply.getWarplyContext();
        JSONObject event = new JSONObject();
        try {
            event.put("action", "engaged");
            event.put("session", session);
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This only queues the event; nothing is posted here.
        WarplyDBHelper.getInstance(context).addPushRequest("notifications", event.toString(), false);
    }

    /**
     * Posts the queued events (the push queue, or the requests queue) on the sender thread.
     */
    public static void sendEvents(Context context, final boolean push) {
        // The helper is looked up on the calling thread; reading and posting happen on the sender
        // thread.
        final WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        mSender.execute(() -> {
            List<Long> ids = new ArrayList<>();
            JSONArray events = new JSONArray();
            try {
                // read under the helper's lock, so that no insert closes the handle under the cursor
                synchronized (db) {
                    // Columns: 0 is the row id, 1 the microapp, 2 the entity as JSON text.
                    try (Cursor cursor = push ? db.getAllPushRequests() : db.getAllRequests()) {
                        while (cursor.moveToNext()) {
                            ids.add(cursor.getLong(0));
                            // An entity that does not parse as JSON ends the post with nothing
                            // sent.
                            events.put(new JSONObject().put("microapp", cursor.getString(1)).put("entity", new JSONObject(cursor.getString(2))));
                        }
                    }
                }
                // Nothing queued means no request is made.
                if (ids.isEmpty()) {
                    return;
                }
                // Sent on this thread, so the delete below waits for the server's answer. Any
                // IOException keeps every row.
                WarplyManager.requestNow("/events", new JSONObject().put("events", events));
            } catch (IOException | JSONException e) {
                // what was not sent stays queued for the next post
                return;
            }
            // Only the ids read above are deleted; events queued during the post stay for the next
            // one.
            Long[] sent = ids.toArray(new Long[0]);
            if (push) {
                db.deletePushRequests(sent);
            } else {
                db.deleteRequests(sent);
            }
        });
    }
}
