/*
 * Runs the registry refresh under JobScheduler on a single background thread: each run first
 * flushes pending candidate reports, then refreshes the registry. schedule keeps one persisted
 * six-hour periodic job and, when asked, a one-off job about ten seconds out with exponential
 * backoff.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SourceRegistryJob extends JobService {
    private static final int PERIODIC = 540;
    private static final int SOON = 541;
    private static final long SIX_HOURS = 6L * 60L * 60L * 1000L;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Kept per job id so onStopJob can interrupt the stopped job's own work.
     */
    final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        tasks.put(params.getJobId(), IO.submit(() -> {
            final boolean flushed = SourceCandidateReporter.flush(this);
            final boolean refreshed = SourceRegistryClient.refresh(this);
            if (!Thread.currentThread().isInterrupted()) {
                // Only the one-off job asks to be rescheduled, and only when either step failed;
                // the periodic job waits for its next period. An interrupted task skips
                // jobFinished because onStopJob has already handled the stop.
                jobFinished(params, params.getJobId() == SOON && (!flushed || !refreshed));
            }
        }));
        // Returning true tells the scheduler the work continues on the executor until jobFinished
        // is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Future<?> task = tasks.remove(params.getJobId());
        if (task != null) task.cancel(true);
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }

    static void schedule(Context context, boolean soon) {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        final ComponentName component = new ComponentName(context, SourceRegistryJob.class);
        try {
            // The pending-job checks keep existing schedules, so repeated calls from install do
            // not reset the periodic timer or queue duplicate one-off jobs.
            if (scheduler.getPendingJob(PERIODIC) == null) scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(SIX_HOURS).build());
            if (soon && scheduler.getPendingJob(SOON) == null) scheduler.schedule(new JobInfo.Builder(SOON, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setMinimumLatency(10_000L).setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException ignored) {}
    }
}
