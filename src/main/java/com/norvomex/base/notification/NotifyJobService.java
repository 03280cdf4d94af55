/*
 * Runs as the JobScheduler entry point: it checks the regular tasks, then re-arms the alarm, the
 * periodic work and this job. Returning false reports the work as finished inside this call, so no
 * jobFinished call follows.
 */
package com.norvomex.base.notification;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class NotifyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e("TAG", "Job schedule running...");

        //handle task here

        NotificationTaskManager.getInstance().checkNotificationTasks(getApplicationContext());

        NotificationReminderScheduler.startReminder(getApplicationContext());

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
