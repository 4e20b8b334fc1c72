/*
 * Opens the web campaign screen from session ids or URLs and talks to its page through the
 * WebView's registered JavaScript interface. It checks what the page is loaded with and given, the
 * work the screen queues, how it finishes, and how opening a campaign changes the next inbox
 * fetch. The setup seeds a server with one campaign and a consumer, waits for the web id, and
 * installs a WorkManager instance that runs tasks on the calling thread. Every activity opened
 * through open() is kept, so teardown can destroy the ones still alive.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.services.EventQuestionnaireService;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.WarpView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    /**
     * Every controller made by open(), kept so stop can destroy them before the server goes away.
     */
    private final List<ActivityController<WarpViewActivity>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = TestHost.start(new JSONObject("{'campaigns': [{'session_uuid': 'c1', 'title': 'Quiz'}],"
                + "'consumer': {'uuid': 'u1', 'profile_metadata': {'user_tag': 'Quizzer'}}}"));
        // The web id is filled asynchronously after start; the notification test compares against
        // it.
        TestHost.await(() -> !WarpUtils.getWebId(context).isEmpty());
        // Warply.INSTANCE outlives each test, so received campaigns are cleared to keep one test's
        // inbox from reaching the next.
        Warply.INSTANCE.setLastReceivedCampaigns(null);
        // The platform's part (an app's InitializationProvider): WorkManager, here on a test database;
        // Robolectric's application info has no process name, which WorkManager needs to run work.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(context.getPackageName()).build();
        // Installed as the delegate, so WorkManager.getInstance in the screen and in work()
        // returns this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @After
    public void stop() {
        for (ActivityController<WarpViewActivity> controller : opened) {
            // The notification test destroys its own activity, so a controller that is already
            // destroyed is skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
    }

    private ActivityController<WarpViewActivity> open(Intent intent) {
        opened.add(Robolectric.buildActivity(WarpViewActivity.class, intent).setup());
        return opened.get(opened.size() - 1);
    }

    /**
     * Relies on the screen's layout: the WarpView is child 1 of the content root's first child,
     * and the progress bar is child 2 of the same parent.
     */
    private static WarpView warpView(Activity activity) {
        return (WarpView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private static WarpView.WarpInterface page(Activity activity) {
        return (WarpView.WarpInterface) shadowOf(warpView(activity)).getJavascriptInterface(WarpView.JS_INTERFACE);
    }

    /**
     * Work is looked up by a tag equal to the worker's class name.
     */
    private List<WorkInfo> work(Class<?> worker) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get();
    }

    @Test
    public void loadsTheCampaignOfTheSessionOrTheUrl() {
        Activity activity = open(WarpViewActivity.createIntentFromSessionUUID(context, "c1")).get();
        // A session id is turned into the server's /campaign/ URL, while a URL intent is loaded
        // unchanged.
        assertEquals(server.url() + "/campaign/c1", shadowOf(warpView(activity)).getLastLoadedUrl());
        // the loading bar is on screen, drawn in the progress colour of the settings
        ProgressBar bar = (ProgressBar) ((ViewGroup) warpView(activity).getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's progress layer is a ClipDrawable around a ColorDrawable in the configured
        // progress colour.
        assertEquals(WarplyProperty.getProgressColor(context), ((ColorDrawable) ((ClipDrawable) bar.getProgressDrawable()).getDrawable()).getColor());

        activity = open(WarpViewActivity.createIntentFromURL(context, "http://127.0.0.1/page")).get();
        assertEquals("http://127.0.0.1/page", shadowOf(warpView(activity)).getLastLoadedUrl());
    }

    @Test
    public void notificationLaunchGivesThePageTheClientValuesAndTheWorkerPostsThePush() throws Exception {
        // The extra third argument marks the launch as coming from a notification.
        ActivityController<WarpViewActivity> controller =
                open(WarpViewActivity.createIntentFromSessionUUID(context, "c1", "from_notification_status"));
        // The page's params carry the stored client id and secret, the web id and the session.
        JSONObject params = new JSONObject(page(controller.get()).getParams());
        WarplyDBHelper db = WarplyDBHelper.getInstance(context);
        assertEquals(db.getClientValue("client_id"), params.getString("client_id"));
        assertEquals(db.getClientValue("client_secret"), params.getString("client_secret"));
        assertEquals(WarpUtils.getWebId(context), params.getString("web_id"));
        assertEquals("c1", params.getString("session_uuid"));
        WorkInfo push = work(PushEventsClickedWorkerService.class).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, push.getState());
        // the opened push waits in the queue for the worker
        Thread.sleep(300);
        assertEquals(1, db.getPushRequestsInQueueCount());
        // The push worker is only enqueued, so it is run by hand here; the queued push row empties
        // once it has posted.
        WorkManagerImpl.getInstance(context).startWork(push.getId().toString());
        TestHost.await(() -> db.getPushRequestsInQueueCount() == 0);
        // The newest event on the server is the push click, a notifications event for session c1.
        JSONObject event = server.list("events").getJSONObject(server.list("events").length() - 1);
        assertEquals("notifications", event.getString("microapp"));
        assertEquals("c1", event.getJSONObject("entity").getJSONObject("session").getString("session_uuid"));

        controller.pause().stop().destroy();
        // Once the activity is destroyed, the interface hands the page an empty object.
        assertEquals("{}", page(controller.get()).getParams());
    }

    @Test
    public void questionnaireDoneRunsItsWorkerAndFinishesWithOk() throws Exception {
        Activity activity = open(WarpViewActivity.createIntentFromSessionUUID(context, "c1")).get();
        // The page reporting the questionnaire as done finishes the screen with RESULT_OK and
        // queues one questionnaire worker. Once that work has run, the user tag matches the seeded
        // consumer's Quizzer.
        page(activity).questionnaireDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, work(EventQuestionnaireService.class).size());
        TestHost.await(() -> WarpUtils.getUserTag(context).equals("Quizzer"));
    }

    @Test
    public void hiddenPacingFinishes() {
        Activity activity = open(WarpViewActivity.createIntentFromSessionUUID(context, "c1")).get();
        // Showing pacing leaves the screen open, and hiding it finishes the screen; each call
        // needs an idle for the posted work to run.
        page(activity).setPacingVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        page(activity).setPacingVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingAReceivedCampaignMakesTheNextInboxFetchAskTheServer() throws Exception {
        List<CampaignList> answers = new ArrayList<>();
        SimpleCallbackReceiver<CampaignList> receiver = new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                answers.add(result);
            }
        };
        // The first fetch returns the single seeded campaign; c2 is added on the server only after
        // that.
        WarplyManager.getInbox(new WarplyInboxRequest(), receiver);
        TestHost.await(() -> answers.size() == 1);
        server.list("campaigns").put(new JSONObject().put("session_uuid", "c2"));

        open(WarpViewActivity.createIntentFromSessionUUID(context, "other"));
        WarplyManager.getInbox(new WarplyInboxRequest(), receiver);
        TestHost.await(() -> answers.size() == 2);
        // Opening a session that was not received leaves the next inbox answer at one campaign,
        // even though the server now has two.
        assertEquals(1, answers.get(1).size());

        open(WarpViewActivity.createIntentFromSessionUUID(context, "c1"));
        WarplyManager.getInbox(new WarplyInboxRequest(), receiver);
        TestHost.await(() -> answers.size() == 3);
        // Opening the received campaign c1 makes the next fetch return both campaigns, and the
        // cached list now contains c2.
        assertEquals(2, answers.get(2).size());
        assertTrue(Warply.INSTANCE.getLastReceivedCampaigns().containsUuid("c2"));
    }
}
