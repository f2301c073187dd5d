/*
 * Keeps one process-wide active RuntimePack. It is loaded from RuntimePackStore on first use and
 * later replaced by signed packs fetched in the background. start loads once under a lock, then
 * makes sure a periodic JobScheduler job exists and may start a foreground refresh; get, feature
 * and revision all go through start. Every change of the active pack goes through activate, which
 * also hands it to SourceRuntime. Refreshes run on a single IO thread, and REFRESHING allows at
 * most one to be queued or running at a time.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Coordinates a synchronous local fallback and the asynchronous signed remote pack. */
final class RuntimePackManager {

    static final int JOB_ID = 590;

    /**
     * Written only through activate. It is volatile so readers on any thread see the latest pack
     * without taking LOCK.
     */
    private static volatile RuntimePack active;
    private static volatile boolean started;
    private static final Object LOCK = new Object();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();

    private RuntimePackManager() {}

    static void start(Context context) {
        Context app = context.getApplicationContext();
        // Double-checked locking: the outer check skips the lock after startup, and the inner
        // check stops two racing callers from both loading.
        if (!started) {
            synchronized (LOCK) {
                if (!started) {
                    try {
                        activate(RuntimePackStore.load(app));
                    } catch (IOException fallback) {
                        activate(null);
                        RuntimePackStore.recordFetch(app, false, "local", fallback.getMessage());
                    }
                    started = true;
                }
            }
        }
        // Runs on every call, not just the first; with replace false it leaves an already pending
        // job untouched.
        schedule(app, false);
        if (dueForForegroundRefresh(app)) refreshAsync(app);
    }

    static RuntimePack get(Context context) {
        // Once started is true, start skips the load block, so a null pack here only re-runs
        // scheduling and the refresh check.
        if (!started || active == null) start(context);
        return active;
    }

    static boolean feature(Context context, String key, boolean fallback) {
        RuntimePack pack = get(context);
        return pack != null ? pack.feature(key, fallback) : fallback;
    }

    static int revision(Context context) {
        RuntimePack pack = get(context);
        return pack == null ? 0 : pack.revision;
    }

    static void refreshAsync(Context context) {
        Context app = context.getApplicationContext();
        // A second call while a refresh is pending returns at once; the flag is cleared in finally
        // so a throwing refresh cannot block later ones.
        if (!REFRESHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try { refreshBlocking(app); } finally { REFRESHING.set(false); }
        });
    }

    /**
     * Synchronized, so a job's refresh and a foreground one run one after the other and the last
     * activate matches the last install.
     */
    static synchronized boolean refreshBlocking(Context context) {
        Context app = context.getApplicationContext();
        try {
            RuntimePack known = active;
            // With no active pack the store is read; a load failure lands in the catch below.
            if (known == null) known = RuntimePackStore.load(app);
            // remoteRuntimePack defaults to true and works as a kill switch: when false, no
            // network call is made and a successful "disabled" fetch is recorded, which also moves
            // lastFetchAt.
            if (!known.feature("remoteRuntimePack", true)) {
                RuntimePackStore.recordFetch(app, true, "disabled", "");
                activate(known);
                return false;
            }
            RuntimePackClient.Result result = RuntimePackClient.fetch(app);
            boolean installed = RuntimePackStore.install(app, result.verified);
            // Reloads from the store instead of using result.verified.pack, so the active pack
            // matches what is persisted even when install returned false.
            activate(RuntimePackStore.load(app));
            RuntimePackStore.recordFetch(app, true, result.provider, "");
            // Replaces the job so the interval from the newly installed pack takes effect.
            if (installed) schedule(app, true);
            return installed;
        } catch (Exception failure) {
            // Any failure, from the fetch or the store, leaves the active pack unchanged.
            RuntimePackStore.recordFetch(app, false, "", failure.getMessage());
            return false;
        }
    }

    static void schedule(Context context, boolean replace) {
        RuntimePack current = active;
        // Floor of 900000 ms, default 21600000 ms with no pack; a pack asking for 60000 ms still
        // gets 900000.
        long intervalMs = Math.max(15 * 60_000L, current == null ? 21_600_000L : current.backgroundRefreshMs());
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        if (!replace && scheduler.getPendingJob(JOB_ID) != null) return;
        if (replace) scheduler.cancel(JOB_ID);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, RuntimePackJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(intervalMs)
                .build();
        scheduler.schedule(job);
    }

    private static void activate(RuntimePack pack) {
        active = pack;
        SourceRuntime.apply(pack);
    }

    private static boolean dueForForegroundRefresh(Context context) {
        RuntimePack pack = active;
        // No pack, or remote packs disabled, means no foreground refresh.
        if (pack == null || !pack.feature("remoteRuntimePack", true)) return false;
        long lastFetch = RuntimePackStore.prefs(context).getLong("lastFetchAt", 0);
        // A missing lastFetchAt (0) is due at once. recordFetch stamps lastFetchAt on failures
        // too, so a failed fetch also postpones the next foreground attempt.
        return lastFetch <= 0 || System.currentTimeMillis() - lastFetch >= pack.foregroundRefreshMs();
    }
}
