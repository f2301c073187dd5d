/*
 * Runs a background job about once a day that calls UpdateClient.check with notifications turned
 * on, as long as automatic updates stay enabled. schedule adds job 502 or cancels it according to
 * that preference. onStartJob hands the work to the shared single-thread executor and reports when
 * it is done.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class UpdateJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        // The work runs on UpdateClient's thread. Returning true tells the system the job keeps
        // running until jobFinished is called.
        UpdateClient.EXEC.execute(() -> {
            if (UpdateClient.prefs(this).getBoolean("automatic", true)) {
                UpdateClient.check(this, true);
            }
            // false asks for no retry; the periodic schedule brings the next run.
            jobFinished(parameters, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to reschedule a job that was stopped early.
        return true;
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!UpdateClient.prefs(context).getBoolean("automatic", true)) {
            scheduler.cancel(502);
            return;
        }
        // A job that is already pending is left alone, so repeated calls from auto do not restart
        // its period.
        if (scheduler.getPendingJob(502) == null) {
            scheduler.schedule(new JobInfo.Builder(502, new ComponentName(context, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(24L * 60L * 60L * 1000L)
                    .build());
        }
    }
}
