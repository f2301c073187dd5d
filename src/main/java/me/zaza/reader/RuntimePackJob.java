/*
 * Runs a blocking runtime pack refresh on its own thread when the job starts, then reports it
 * finished without a retry; a stopped job asks to be rescheduled.
 */
package me.zaza.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class RuntimePackJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            RuntimePackManager.refreshBlocking(getApplicationContext());
            jobFinished(params, false);
        }, "runtime-pack-refresh").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
