/*
 * Android job service that runs SyncEngine.run on SyncEngine's shared executor and schedules two
 * jobs: a persisted periodic job (id 500, every 15 minutes) and an urgent one-shot job (id 501,
 * after at least 10 seconds, with exponential backoff). onStartJob returns true because the work
 * continues on the executor, and onStopJob cancels that work by interrupting it.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class SyncJob extends JobService {
    /**
     * Pending run per job id, cancelled by onStopJob for that job.
     */
    final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        // Run on the shared sync executor so job runs are serialised with
        // every other sync run.
        tasks.put(params.getJobId(), SyncEngine.EXEC.submit(() -> {
            boolean complete = SyncEngine.run(this);
            // An interrupted run was stopped through onStopJob, so jobFinished is not called for
            // it.
            if (!Thread.currentThread().isInterrupted())
                // Only the one-shot job asks for a retry when the run did not complete.
                jobFinished(params, !complete && params.getJobId() == 501);
        }));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Future<?> task = tasks.remove(params.getJobId());
        if (task != null) task.cancel(true);
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    static void schedule(Context context, boolean urgent) {
        // Nothing is scheduled while background sync is off.
        if (!AppSettings.background(context)) return;
        // Each job is scheduled only when it is not already pending.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName job = new ComponentName(context, SyncJob.class);
        try {
            if (scheduler.getPendingJob(500) == null)
                scheduler.schedule(new JobInfo.Builder(500, job)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true).setPeriodic(15 * 60_000L).build());
            if (urgent && scheduler.getPendingJob(501) == null)
                scheduler.schedule(new JobInfo.Builder(501, job)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true).setMinimumLatency(10_000L).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored.
        }
    }
}
