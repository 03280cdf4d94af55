/*
 * Arms three separate wake-ups that each lead back to checking the saved notification tasks: a
 * one-shot alarm 15 minutes out, a unique periodic WorkManager job every 15 minutes, and a
 * persisted JobScheduler job due in 5 to 10 minutes. startReminder arms all three. The workers and
 * the job service call back into these methods, so each run re-arms the next one. Every method
 * swallows its own errors, so a failure in one mechanism leaves the others in place.
 */
package com.norvomex.base.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvomex.base.ILog;

import java.util.concurrent.TimeUnit;

public class NotificationReminderScheduler {
    /**
     * The action and the request code together identify the alarm's PendingIntent, so the cancel
     * and the re-set below hit the same alarm.
     */
    private static final String ALARM_ACTION = "com.notification.alarm.reminder";

    private static final int ALARM_REQUEST_CODE = 10011;
    private static final int JOB_ID = 10011;

    public static void startAlarmReminder(Context context) {
        /**
         * 每15分钟检测一次是否在运行
         */
        try {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ALARM_ACTION);
            PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Cancelling first keeps only one alarm pending. setAndAllowWhileIdle fires once,
            // 900000 ms from now, so the alarm repeats only when something calls this method
            // again.
            mgr.cancel(sender);
            /**
             * 每15分钟检测一次是否在运行
             */
            mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 15 * 60 * 1000L, sender);
        } catch (Throwable e) {
        }
    }

    /**
     * delay is in milliseconds. Each call enqueues another request that is not unique.
     */
    public static void startOneTimeReminder(Context context, long delay) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OneTimeReminderWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        } catch (Throwable throwable) {
        }
    }

    public static void startPeriodicReminder(Context context) {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PeriodicReminderWorker.class, 15, TimeUnit.MINUTES)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build();
            // KEEP leaves queued work of this name untouched, so calling this on every run does
            // not restart the 15 minute cycle.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("notify_periodic_work", ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Throwable throwable) {
        }
    }

    public static void startReminder(Context context) {
        try {
            startAlarmReminder(context);
            startPeriodicReminder(context);
            startScheduleJob(context);
        } catch (Exception e) {
            ILog.e("notification", "start notification task failed:" + e.getMessage());
        }
    }

    public static void startScheduleJob(Context context) {
        /////////////////////////////////////////////////////////////////////////
        /// 设置定时检测任务，如设备开机重启
        /////////////////////////////////////////////////////////////////////////
        try {
            ComponentName componentName = new ComponentName(context, NotifyJobService.class);
            // Persisting lets the job survive a reboot. It runs no sooner than 300000 ms and must
            // run by 600000 ms; cancel then schedule restarts that window.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                    .setPersisted(true)
                    .setMinimumLatency(5 * 60 * 1000)
                    .setOverrideDeadline(10 * 60 * 1000);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(JOB_ID);

            scheduler.schedule(builder.build());
        } catch (Throwable e) {
        }
    }
}
