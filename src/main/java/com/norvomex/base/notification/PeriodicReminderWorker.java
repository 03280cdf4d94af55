/*
 * Runs every 15 minutes through the unique periodic work: it checks the regular tasks, then
 * re-arms the alarm and the job but not itself, since WorkManager repeats it. Reporting success
 * keeps the period going without a retry.
 */
package com.norvomex.base.notification;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PeriodicReminderWorker extends Worker {
    public PeriodicReminderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e("TAG", "Periodic received");

        Context context = getApplicationContext();
        NotificationTaskManager.getInstance().checkNotificationTasks(context);

        NotificationReminderScheduler.startAlarmReminder(context);

        NotificationReminderScheduler.startScheduleJob(context);
        return Result.success();
    }
}
