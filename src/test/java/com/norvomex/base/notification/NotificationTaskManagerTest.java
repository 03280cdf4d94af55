/*
 * Drives NotificationTaskManager through hours of simulated time. Tasks come from a saved
 * notify.cfb file in the cache directory, from addTask, and from the JSON that
 * AndroidSdk.addLocalNotification takes. Each check is expected to show just the task due at the
 * current clock. Time moves through ShadowSystemClock, and the Config line instruments the
 * notification package so its clock reads follow the test. At the end the test expects an alarm, a
 * pending job with id 10011 and one unique periodic WorkManager work to be scheduled.
 */
package com.norvomex.base.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.alibaba.fastjson.JSON;
import com.android.client.AndroidSdk;
import com.norvomex.base.App;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

// J22: local notifications
@RunWith(RobolectricTestRunner.class)
// the tasks read the test's clock
@Config(instrumentedPackages = "com.norvomex.base.notification")
public class NotificationTaskManagerTest {

    /**
     * One hour in milliseconds, the unit of the schedule below.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;

    /**
     * The title is the tag plus " title" and the tap action is open_ plus the tag, so check's
     * output names the task; pushTime is the first due time and interval the gap in ms between
     * repeats.
     */
    private NotificationTask task(String tag, long pushTime, long interval, boolean repeat) {
        return new NotificationTask(tag, tag + " title", "Come back", null, null, null, null, pushTime, interval,
                true, "open_" + tag, repeat);
    }

    /** The notifications a check shows, each as "title -> action of its tap intent". */
    private String check() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll empties the shadow's list, so notifications from an earlier check are not
        // counted again.
        nm.cancelAll();
        NotificationTaskManager.getInstance().checkNotificationTasks(app);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        StringBuilder result = new StringBuilder();
        for (Notification n : shown) {
            result.append(n.extras.getString(Notification.EXTRA_TITLE)).append(" -> ")
                    .append(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_action"));
        }
        return result.toString();
    }

    @Test
    public void dueTasksAreShownWithTheirActionsRepeatingOnesAgainRemovedOnesNot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        App.setInstance(app);
        // the game's launcher activity, which a tap opens
        ComponentName game = new ComponentName(app, Activity.class);
        // A tap needs an activity to open, so the package manager is given one with a MAIN and
        // LAUNCHER filter.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // WorkManager starts as its manifest entry makes it
        Robolectric.setupContentProvider(InitializationProvider.class);
        NotificationTaskManager manager = NotificationTaskManager.getInstance();
        // now comes from ShadowSystem, the same clock the instrumented tasks read, so pushTime
        // values line up with the checks.
        long now = ShadowSystem.currentTimeMillis();
        // a reminder that an earlier run of the app saved
        Files.write(new File(app.getCacheDir(), "notify.cfb").toPath(),
                JSON.toJSONString(Collections.singletonMap("kept", task("kept", now + 5 * HOUR, 0, false))).getBytes());
        // Due now and every 3 hours, so it should show at the start and again at plus 3 hours.
        manager.addTask(app, task("daily", now, 3 * HOUR, true), false);
        // the game's task, as JSON, for two hours ahead; the call also starts the reminders
        AndroidSdk.addLocalNotification("{\"tag\":\"gift\",\"title\":\"gift title\",\"action\":\"open_gift\","
                + "\"autoCancel\":true,\"pushTime\":" + (now + 2 * HOUR) + "}");
        // gone is due at plus 1 hour, so if the removal did not hold it would show in the
        // plus-2-hour check next to gift.
        manager.addTask(app, task("gone", now + HOUR, 0, false), false);
        manager.removeTask(app, "gone", false);

        // Traced schedule: at 0 daily is due, at plus 2 hours gift, at plus 3 hours daily again
        // after its 3-hour interval, at plus 5 hours kept from the file; one-off tasks already
        // shown are not expected again.
        assertEquals("daily title -> open_daily", check());
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertEquals("gift title -> open_gift", check());
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertEquals("daily title -> open_daily", check());
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertEquals("kept title -> open_kept", check());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(10011));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("notify_periodic_work")
                .get(5, TimeUnit.SECONDS).size());
    }
}
