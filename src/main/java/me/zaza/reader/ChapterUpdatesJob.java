/*
 * Runs the chapter check as a periodic, persisted JobScheduler job. onStartJob queues check on
 * ChapterUpdates.EXEC and returns true, so the job counts as active until jobFinished. onStopJob
 * cancels the task with an interrupt and asks to be rescheduled.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.Future;

public class ChapterUpdatesJob extends JobService {
    Future<?> task;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.task = ChapterUpdates.EXEC.submit(() -> {
            ChapterUpdates.check(this, false);
            // jobFinished is skipped when interrupted, because onStopJob has already ended that
            // job.
            if (!Thread.currentThread().isInterrupted()) {
                this.jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Future<?> f = this.task;
        if (f != null) {
            f.cancel(true);
        }
        return true;
    }

    static void schedule(Context c) {
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        // Schedules only when no job with this id is pending, so repeated calls keep the existing
        // job and its period.
        if (jobs.getPendingJob(530) == null) {
            jobs.schedule(new JobInfo.Builder(530, new ComponentName(c, ChapterUpdatesJob.class)).setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(ChapterUpdates.INTERVAL).build());
        }
        ChapterAutoJob.schedule(c);
    }
}
