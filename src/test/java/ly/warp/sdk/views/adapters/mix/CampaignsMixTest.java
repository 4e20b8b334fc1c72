/*
 * Wraps a 12-row ArrayAdapter of user items in a ListView and mixes in the campaigns that
 * CampaignsMixListAdapter fetches from a PlatformServer seeded with c1 and c2. mix() builds the
 * adapter, waits for both campaigns and idles the main looper so the list is laid out. rowsOf maps
 * each list position to its campaign uuid or to its user item, using mMixController. The tests
 * check where campaign rows go, what a click opens, which events get queued, and how the rows move
 * when user rows or campaigns are added.
 */
package ly.warp.sdk.views.adapters.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemWebHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignsMixTest {

    private static final String SEED = "{'campaigns': [{'session_uuid': 'c1', 'title': 'One'}, {'session_uuid': 'c2', 'title': 'Two'}]}";

    private PlatformServer server;
    private Activity activity;
    private ListView list;
    private ArrayAdapter<String> rows;

    @Before
    public void start() throws Exception {
        server = TestHost.start(new JSONObject(SEED));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        activity.setContentView(list);
        rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        addRows(12);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void addRows(int count) {
        for (int i = 0; i < count; i++) {
            // Names come from the current count, so numbering continues: after three rows, adding
            // nine gives u3 to u11.
            rows.add("u" + rows.getCount());
        }
    }

    private CampaignsMixListAdapter<?> mix(boolean repeatable) throws Exception {
        // With mix bounds 1 and 5, the first campaign follows one user row and each later one
        // follows five more. That puts c1 after u0, c2 after u5, and a third slot after u10.
        CampaignsMixListAdapter<?> adapter = new CampaignsMixListAdapter.Builder<>(list, new WarplyInboxRequest(), rows, 0, 60)
                .setMixBounds(1, 5).setRepeatableSet(repeatable).adapt();
        TestHost.await(() -> adapter.getCampaigns().size() == 2);
        // Idling the main looper lets posted layout work finish before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    /** Each row of the list: its campaign's uuid, or the user item it shows. */
    private String rowsOf(CampaignsMixListAdapter<?> adapter) {
        StringBuilder out = new StringBuilder();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // getCampaignItem gives null for user positions, which then print the wrapped item.
            Campaign campaign = adapter.mMixController.getCampaignItem(p);
            out.append(campaign != null ? campaign.getSessionUUID() : adapter.getItem(p)).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void campaignRowsSitAtStartAndEveryFrequencyRows() throws Exception {
        CampaignsMixListAdapter<?> adapter = mix(false);
        // Twelve user rows plus two campaigns make 14 rows; without repeats the third slot after
        // u10 stays empty.
        assertEquals("u0 c1 u1 u2 u3 u4 u5 c2 u6 u7 u8 u9 u10 u11", rowsOf(adapter));
        assertTrue(list.getChildAt(1).getTag() instanceof CampaignItemWebHolder);
        // A campaign row is a FrameLayout whose WebView loads the campaign page at the server URL
        // plus /campaign/ and the uuid.
        WebView page = (WebView) ((FrameLayout) list.getChildAt(1)).getChildAt(0);
        assertEquals(server.url() + "/campaign/c1", shadowOf(page).getLastLoadedUrl());
        assertEquals("u1", ((TextView) list.getChildAt(2)).getText().toString());

        // The plain row adapter is put back on the list before the second mix is built.
        list.setAdapter(rows);
        // With a repeatable set, the third slot after u10 takes c1 again.
        assertEquals("u0 c1 u1 u2 u3 u4 u5 c2 u6 u7 u8 u9 u10 c1 u11", rowsOf(mix(true)));
    }

    @Test
    public void aClickOpensTheCampaignAndRowsAreTrackedOnce() throws Exception {
        // The events stay in the local queue, where they are counted.
        server.route("/events", body -> {
            throw new PlatformServer.Refused(2, "later");
        });
        CampaignsMixListAdapter<?> adapter = mix(false);
        // Both campaigns start unread; opening c2 at position 7 drops the count to 1.
        assertEquals(2, adapter.getCurrentUnreadMessages());
        list.getChildAt(7).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        // The opened page is identified by the sessionUUID extra.
        assertEquals("c2", opened.getStringExtra("sessionUUID"));
        assertEquals(1, adapter.getCurrentUnreadMessages());

        // Scrolling to the end, back to the top and to the end again queues no further view
        // events. The expected list shows one view event per campaign, ahead of the click.
        for (int position : new int[]{13, 0, 13}) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("[view Campaign:c1, view Campaign:c2, click Campaign:c2]", queued().toString());
    }

    private List<String> queued() throws Exception {
        List<String> events = new ArrayList<>();
        try (Cursor cursor = WarplyDBHelper.getInstance(activity).getAllRequests()) {
            while (cursor.moveToNext()) {
                // Column 2 of each queued request holds the event JSON, with its type and name.
                JSONObject entity = new JSONObject(cursor.getString(2));
                events.add(entity.getString("type") + " " + entity.getString("name"));
            }
        }
        return events;
    }

    @Test
    public void newUserRowsAndNewCampaignsMoveTheCampaignRows() throws Exception {
        rows.clear();
        addRows(3);
        CampaignsMixListAdapter<?> adapter = mix(false);
        // With three user rows only the first slot fits, because the second needs five user rows
        // after c1.
        assertEquals("u0 c1 u1 u2", rowsOf(adapter));

        // Notifications are switched off so the nine adds cause one data-set change instead of
        // nine.
        rows.setNotifyOnChange(false);
        addRows(9);
        rows.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Once there are twelve rows, c2 takes the slot after u5, at position 7.
        assertEquals("u0 c1 u1 u2 u3 u4 u5 c2 u6 u7 u8 u9 u10 u11", rowsOf(adapter));
        assertTrue(list.getChildAt(7).getTag() instanceof CampaignItemWebHolder);

        // A third campaign on the server is fetched by updateCampaigns and fills the slot after
        // u10.
        server.list("campaigns").put(new JSONObject().put("session_uuid", "c3"));
        List<CampaignList> told = new ArrayList<>();
        adapter.setCampaignsListener(new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                told.add(result);
            }
        });
        adapter.updateCampaigns(new WarplyInboxRequest(0));
        TestHost.await(() -> told.size() == 1);
        assertEquals("u0 c1 u1 u2 u3 u4 u5 c2 u6 u7 u8 u9 u10 c3 u11", rowsOf(adapter));
    }
}
