/*
 * Checks trajectory upload and ad-LTV tiers, both set up from URLs in a cached app config that
 * point at a MockWebServer. Trajectories are saved as files, queued, and sent by a unique
 * TrajectoryUploadWorker. That worker runs through WorkManager's test driver on a synchronous
 * executor. The first upload gets 500 and is retried; later uploads get 200. The /uac answer gives
 * the top-10 and top-20 thresholds, and ad revenue passing the first one logs its tier event once.
 */
package com.norvomex.core.trajectory;

import static com.norvomex.remote.RemoteTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.alibaba.fastjson.JSON;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.TestManager;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J19 trajectory capture and upload, J7 (UAC part) ad LTV tiers: both set up from the grid's URLs
@RunWith(RobolectricTestRunner.class)
public class TrajectoryAndUacTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int uploads;

    /**
     * Returns the first WorkInfo of the unique upload work, or null while none is enqueued; a
     * failed wait on the future becomes a test failure.
     */
    private static WorkInfo upload(WorkManager workManager) {
        try {
            List<WorkInfo> works = workManager.getWorkInfosForUniqueWork("TrajectoryUploadWorker").get();
            return works.isEmpty() ? null : works.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trajectoriesAreQueuedAndUploadedAndAdRevenueLogsItsTierOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/uac")) {
                    // The thresholds are t10 0.5 and t20 5, plus a day-7 t10 of 0.5 for the
                    // seven-day tier.
                    return new MockResponse().setBody("{\"status\":\"success\",\"data\":{\"t10\":0.5,\"t20\":5},\"day7_data\":{\"t10\":0.5}}");
                }
                // the first upload fails, later ones succeed
                return new MockResponse().setResponseCode(uploads++ == 0 ? 500 : 200);
            }
        });
        server.start();
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        StartSupport.cacheAppConfig("{\"appId\":\"traj-app\",\"track\":{},\"trajectory.url\":\"" + server.url("/upload")
                + "\",\"uac.url\":\"" + server.url("/uac") + "\"}");
        Context context = RuntimeEnvironment.getApplication();
        // This is done before the start so the SDK's WorkManager calls use this test instance; the
        // synchronous executor runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LocalStorage.Instance.encodeString("appsflyer_id", "af-1");
        StartSupport.start("m");
        List<String> events = StartSupport.loggedEvents();

        TrajectoryManager trajectories = TrajectoryManager.getInstance();
        // Levels are given as a string; from here on, uploads for level 3 are dropped.
        trajectories.updateBlockTrajectoryLevels("3");
        trajectories.uploadTrajectory(3, "tier", "blocked level");
        trajectories.uploadTrajectory(1, "tier", "level one");
        File queue = new File(context.getFilesDir(), "upload_queue.log");
        WorkManager workManager = WorkManager.getInstance(context);
        await(() -> upload(workManager) != null);
        assertEquals(1, new File(context.getFilesDir(), "trajectories").list().length);  // the blocked level is not saved

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        WorkInfo work = upload(workManager);
        // Meeting the constraints runs the worker once; the 500 answer makes it retry, so it
        // returns to ENQUEUED.
        driver.setAllConstraintsMet(work.getId());
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(work.getId()).get().getState());
        assertTrue(queue.length() > 0);  // the failed upload is back in the queue
        // the back-off after the retry is over (a slow machine may time a run out: a few tries)
        for (int i = 0; i < 3 && workManager.getWorkInfoById(work.getId()).get().getState() != WorkInfo.State.SUCCEEDED; i++) {
            // Clearing the back-off delay and meeting the constraints again runs the retry, which
            // gets 200.
            driver.setInitialDelayMet(work.getId());
            driver.setAllConstraintsMet(work.getId());
        }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.getId()).get().getState());
        assertEquals(0, new File(context.getFilesDir(), "trajectories").list().length);
        // Requests are taken in arrival order: the UAC fetch made during the start came first, so
        // the second request is the upload.
        server.takeRequest();  // the UAC thresholds
        RecordedRequest upload = server.takeRequest();
        assertEquals("traj-app", upload.getHeader("X-App-ID"));
        assertEquals("1", upload.getHeader("X-Level-ID"));
        // The user id header is the appsflyer_id written to LocalStorage before the start.
        assertEquals("af-1", upload.getHeader("X-User-ID"));

        // Waits until the top-10 threshold from /uac has been stored.
        await(() -> LocalStorage.Instance.decodeDouble("_uac_top_10", 0.0) > 0);
        IvySdk.getInstance().onAdRevenue(0.3f);
        IvySdk.getInstance().onAdRevenue(0.3f);
        IvySdk.getInstance().onAdRevenue(0.3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A single 0.3 is below 0.5, so the tier is reached by adding revenues up. At 0.6 it
        // passes top-10, the third call adds no second event, and 0.9 stays below top-20's 5.
        assertEquals(1, Collections.frequency(events, "AdLtv_OneDay_Top10"));
        assertFalse(events.contains("AdLtv_OneDay_Top20"));
        // the seven-day tier is logged under its own window
        String[] day7 = new String[1];
        // Keeps the JSON data of the seven-day tier event whenever the hub next reports its event
        // list.
        TestManager.getInstance().getCommonEventMonitor().setListener(list -> list.stream()
                .filter(e -> e.info.equals("AdLtv_day7_top10")).forEach(e -> day7[0] = e.data));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("day7", JSON.parseObject(day7[0]).getString("catalog"));
        server.shutdown();
    }
}
