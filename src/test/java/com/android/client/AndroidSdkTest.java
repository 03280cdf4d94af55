/*
 * Drives the example game through one public AndroidSdk call from each family under Robolectric:
 * payment, login, archives, leaderboards and achievements, events, saved games, help, local
 * notifications, ads and user id. It starts the test remote server on files in a temporary folder,
 * caches the shipped app config with an ads block added, and starts the game. Each call's effect
 * is then checked through the host log read by heard, callback strings collected in a list,
 * screens the activity started, or the shadows of system services.
 */
package com.android.client;

import static com.norvomex.core.StartSupport.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norvomex.base.ad.AdType;
import com.norvomex.base.games.archive.IArchiveResult;
import com.norvomex.base.notification.NotificationTaskManager;
import com.norvomex.base.util.Util;
import com.norvomex.core.IvySdk;
import com.norvomex.core.StartSupport;
import com.norvomex.remote.RemoteTestSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the example game's public calls, one per family, reach their part and the host's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSdkTest {

    /**
     * Gives each run a fresh folder for the server files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The next screen the game was asked to open with this action. */
    private static Intent opened(Activity game, String action) {
        // Runs queued main-thread work first, so calls posted there have started their screens
        // before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call takes the next started screen off the shadow's list, so screens with other
        // actions are skipped and later lookups see only what remains.
        do {
            intent = shadowOf(game).getNextStartedActivityForResult().intent;
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void publicCallsReachTheirPartsAndTheHostsCallbacks() throws Exception {
        AndroidSdk.pay(2, "before-the-start");  // no payment part yet: dropped
        RemoteTestSupport.startServer(StartSupport.serverFolder(folder.getRoot(), "{\"marker\":\"m\"}"));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/app_config.json"))));
        // The added ads block has one AdMob interstitial and one banner unit, which the ad calls
        // at the end load and show.
        StartSupport.cacheAppConfig(config.put("ads", new JSONObject("{\"platforms\":{\"admob\":{}},\"default\":{"
                + "\"inter\":[{\"platform\":\"admob\",\"adUnit\":\"i\"}],\"banner\":[{\"platform\":\"admob\",\"adUnit\":\"b\"}]}}")).toString());
        // Waits for the started game; "m" is the same marker written into the server folder above.
        Activity game = StartSupport.start("m").get();

        // unpaid, as there is no store here
        AndroidSdk.pay(1, "order-1");
        heard("pay result 2 for bill 1");
        // The bill 2 call made before the start must never reach the host.
        assertFalse(StartSupport.host().contains("pay result 2 for bill 2"));

        // A thread-safe list, since callbacks can arrive off the test thread while await polls it.
        List<String> results = new CopyOnWriteArrayList<>();
        AndroidSdk.loginFirebase((platform, ok, token, extra) -> results.add(platform + " " + ok));
        RemoteTestSupport.await(() -> results.contains("firebase true"));
        assertTrue(AndroidSdk.isLogin("firebase"));

        IArchiveResult archived = new IArchiveResult() {
            public void onSuccess(String collection, String data, String id) {
                results.add("archived " + id + " " + data);
            }

            public void onFailure(String collection, String error, String id) {
                results.add("archive failed " + id);
            }
        };
        // The read of slot1 must succeed with the data the write stored, checked by the exact
        // callback string below.
        AndroidSdk.setArchive("saves", "{\"level\":3}", "slot1", archived);
        AndroidSdk.readArchive("saves", "slot1", archived);
        RemoteTestSupport.await(() -> results.contains("archived slot1 {\"level\":3}"));

        AndroidSdk.updateLeaderboard("high_score", 50);
        AndroidSdk.showLeaderboard("high_score");
        // The score submitted for high_score must come back as the score extra of the leaderboard
        // screen opened next.
        assertEquals(50L, opened(game, "playgames.LEADERBOARD").getLongExtra("score", 0));
        AndroidSdk.unlockAchievement("second_win");
        // The achievements screen is opened through the Play Games part; its unlocked list must
        // hold the one just unlocked.
        IvySdk.getInstance().getGames().getPlayGames().showAchievement();
        assertTrue(opened(game, "playgames.ACHIEVEMENTS").getStringArrayListExtra("unlocked").contains("second_win"));

        // a call from the game engine's thread is posted to the main thread
        Thread engine = new Thread(() -> AndroidSdk.submitEvent("level_up", 2));
        engine.start();
        // join ensures the call on the engine thread has returned; idling the main looper then
        // runs what it posted there.
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        AndroidSdk.loadEvent("level_up");
        // The events record heard must start with level_up and carry the value 2 submitted from
        // the other thread.
        assertTrue(heard("events [{\"id\":\"level_up\"").contains("\"value\":2"));

        AndroidSdk.saveGame("slot1", "save-1", "{\"level\":3}");
        // The write must report success before the read of the same slot returns the saved JSON.
        heard("write slot1 save-1 true");
        AndroidSdk.readSavedGame("slot1");
        heard("read slot1 {\"level\":3}");

        AndroidSdk.showHelperSingleFAQ("faq_7", 1);
        // Opening one FAQ records "faq:" plus its id as the opened entry of the help support's
        // state.
        assertEquals("faq:faq_7", AIHelpSupport.state().getString("opened"));

        // pushTime is the current time, so the reminder is already due when the tasks are checked.
        AndroidSdk.addLocalNotification("{\"tag\":\"gift\",\"title\":\"Your gift\",\"pushTime\":" + System.currentTimeMillis() + "}");
        NotificationTaskManager.getInstance().checkNotificationTasks(game);  // what the reminders do
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your gift", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Besides the posted notification, a job with id 10011 must be pending in the scheduler.
        assertNotNull(((JobScheduler) game.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(10011));

        // Polls until both units from the added ads block have loaded, since showing needs a ready
        // ad.
        RemoteTestSupport.await(() -> AndroidSdk.isAdReady(AdType.INTERSTITIAL) && AndroidSdk.isAdReady(AdType.BANNER));
        AndroidSdk.showInterstitial("tag", "level_end", null);
        heard("ad closed INTERSTITIAL");
        AndroidSdk.showBanner(3, "tag", "home", null);
        heard("ad shown BANNER");
        // Closing uses the same tag the banner was shown with.
        AndroidSdk.closeBanner("tag");

        AndroidSdk.setCustomUserId("player-7");
        // The custom id must become the user id Util reports.
        assertEquals("player-7", Util.userId());
    }
}
