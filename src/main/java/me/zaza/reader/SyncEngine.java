/*
 * Pushes due bookmark entries for the signed-in account to a remote service, then runs an import,
 * all on one single-thread executor so runs never overlap. enqueue submits a draining loop that
 * calls run repeatedly while pushes or an import remain due. run takes the RUNNING flag and builds
 * the due list. It writes each result or error back into LocalState under LocalState.LOCK and
 * reports progress through SyncRun and SyncStatus. QUEUED allows only one draining task at a time,
 * and run's finally block clears RUNNING and stores per-account timing and request counters.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class SyncEngine {
    /**
     * Held for the whole of one run call; a second call that finds it set returns true at once
     * without syncing.
     */
    final static AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Shared with SyncJob, so engine drains and job runs execute one after another on the same
     * thread.
     */
    final static ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Set from the moment a drain task is submitted until its loop ends, so repeated requests
     * collapse into one task.
     */
    final static AtomicBoolean QUEUED = new AtomicBoolean();

    /**
     * Automatic request: the drain stops after the first pass when background sync is off.
     */
    static void kick(Context context) {
        enqueue(context, false);
    }

    /**
     * User request that bypasses the background toggle both here and in run.
     */
    static void manual(Context context) {
        enqueue(context, true);
    }

    static void enqueue(Context context, boolean manual) {
        // compareAndSet claims the queue slot atomically, so two callers racing here cannot both
        // submit a task.
        if (RUNNING.get() || !QUEUED.compareAndSet(false, true)) return;
        // The queued task keeps only the application context, not the caller's.
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            // Caps the loop at 20 run calls: after the twentieth pass ++drains reaches 20 and the
            // task returns.
            int drains = 0;
            try {
                while (true) {
                    run(app, manual);
                    String account = new SessionStore(app).account();
                    // Stops when no account is signed in or, for automatic requests, the
                    // background toggle is off.
                    if (account.isEmpty() || !manual && !AppSettings.background(app)) return;
                    // Keep draining while pushes or an import are still due, up to 20 passes.
                    LocalState state = new LocalState(app);
                    JSONObject importProgress = state.get("import:" + account);
                    // A missing retryAt reads as 0, so an incomplete import with no retry time
                    // counts as due at once.
                    boolean importDue = !importProgress.optBoolean("complete") && importProgress.optLong("retryAt") <= System.currentTimeMillis();
                    boolean pushDue = !SyncPlan.due(state.all("sync:" + account + ":"), System.currentTimeMillis()).isEmpty();
                    // Ends the drain when nothing is due, when SyncStatus.reason returns anything
                    // non-empty, on interrupt, or at the pass cap.
                    if (!pushDue && !importDue || !SyncStatus.reason(app, account).isEmpty()
                            || Thread.currentThread().isInterrupted() || ++drains >= 20) return;
                }
            } finally { QUEUED.set(false); }
        });
    }

    /**
     * Automatic run, as used by SyncJob.
     */
    static boolean run(Context context) { return run(context, false); }

    /**
     * Returns true when this call had nothing to do (background off, or another run holds RUNNING)
     * or when every due item was pushed, the import progressed and nothing is left due; every
     * failure path returns false.
     */
    static boolean run(Context context, boolean manual) {
        // Both skips return before the try, so a caller that loses the RUNNING race never clears
        // the flag in the finally block.
        if (!manual && !AppSettings.background(context) || !RUNNING.compareAndSet(false, true)) return true;
        long started = SystemClock.elapsedRealtime();
        // Resets the counters the finally block stores: index 0 as the request count, index 1 as
        // network time.
        BookmarkApi.metrics.set(new long[2]);
        LocalState store = new LocalState(context);
        SessionStore sessions = new SessionStore(context);
        // Fallback account key for the finally block when no session exists.
        String startedAccount = sessions.account();
        // Stays null without a session, which keeps the finally block from calling SyncRun.finish.
        SessionStore.Session startedSession = null;
        String lastRunError = "";
        boolean complete = false;
        try {
            SessionStore.Session session = sessions.get();
            if (session == null) {
                lastRunError = "auth";
                return false;
            }
            startedSession = session;
            String account = session.account;
            startedAccount = account;
            // The due list is built once; entries that become due later are left to the next drain
            // pass.
            List<JSONObject> due = SyncPlan.due(store.all("sync:" + account + ":"), System.currentTimeMillis());
            SyncRun.begin(context, session, due);
            SyncStatus.start(account, SyncRun.total(SyncRun.read(context, account)));
            SyncStatus.done = SyncRun.done(SyncRun.read(context, account));
            // An offline run has already begun its SyncRun record; if it still reads as running,
            // the finally block finishes it with the network error.
            if (!SyncStatus.online(context)) {
                lastRunError = "network";
                return false;
            }
            boolean hadFailure = false;
            // Pushes at most SyncPlan.LIMIT (100) items per run; the rest stay due, which
            // schedules the one-shot job below and lets the drain loop run again.
            for (JSONObject item : due.subList(0, Math.min(SyncPlan.LIMIT, due.size()))) {
                if (Thread.currentThread().isInterrupted()) { lastRunError = "interrupted"; return false; }
                // Manual runs ignore the automatic toggle; background runs stop
                // as soon as it is turned off.
                if (!manual && !AppSettings.background(context)) { lastRunError = "interrupted"; return false; }
                // Never start the next write for an account that is no longer current.
                if (!sessions.current(session)) { lastRunError = "interrupted"; return false; }
                String work = item.optString("work");
                String key = store.syncKey(session.account, work);
                // Revision seen when the plan was built; if the stored revision differs later, the
                // entry was edited during the push and this attempt's result or error is dropped.
                long snapshot = item.optLong("revision");
                try {
                    try {
                        JSONObject chapter = item.optJSONObject("chapter");
                        JSONObject meta = chapter == null ? null : chapter.optJSONObject("syncMeta");
                        // Falls back to the work's stored syncMeta when the due item's chapter
                        // carries none.
                        if (meta == null) meta = store.get("work:" + work).optJSONObject("syncMeta");
                        BookmarkApi api = new BookmarkApi(session.token,
                                context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE)
                                        .getString("userAgent", InstalledVersion.sourceUserAgent(context)));
                        // The lambda passed to SyncTransaction checks the same conditions that
                        // guard the write-back below: no interrupt, toggle allowed, session
                        // current, revision unchanged.
                        JSONObject result = SyncTransaction.run(item, meta, api, () ->
                                !Thread.currentThread().isInterrupted()
                                        && (manual || AppSettings.background(context))
                                        && sessions.current(session)
                                        && store.get(key).optLong("revision") == snapshot);
                        // Holding LocalState.LOCK keeps the revision check and the write together
                        // against other code that takes the same lock.
                        synchronized (LocalState.LOCK) {
                            // Returning here still runs the inner and outer finally blocks, so
                            // progress, status and RUNNING are updated.
                            if (!sessions.current(session)) return false;
                            JSONObject stored = store.get(key);
                            // If the entry was edited mid-push, the result is discarded and the
                            // stored entry stays as it is.
                            if (stored.optLong("revision") == snapshot) {
                                String action = result.getString("action");
                                String remote = result.getString("remote");
                                // Any success clears the earlier error and retry time.
                                stored.put("remote", remote)
                                        .put("checkedAt", System.currentTimeMillis())
                                        .remove("error");
                                stored.remove("errorKind");
                                stored.remove("retryAt");
                                if (action.equals("CONFLICT")) stored.put("conflict", true);
                                else stored.put("baseline", remote).put("baselineKnown", true).put("conflict", false);
                                // Only ACKNOWLEDGE clears the dirty flag; ACCEPT_REMOTE
                                // replaces the local value with the remote one.
                                if (action.equals("ACKNOWLEDGE")) stored.put("dirty", false);
                                if (action.equals("ACCEPT_REMOTE")) stored.put("local", remote);
                                store.put(key, stored);
                                // Example: ACCEPT_REMOTE when the item's local value already
                                // equals remote is reported as unchanged; any unrecognised action
                                // is also unchanged.
                                SyncRun.result(context, session, work,
                                        action.equals("CONFLICT") ? "conflict"
                                                : action.equals("ACKNOWLEDGE") ? "changed"
                                                : action.equals("ACCEPT_REMOTE") && !item.optString("local").equals(remote) ? "changed"
                                                : "unchanged");
                            }
                        }
                    } catch (Exception error) {
                        String kind = SyncStatus.failure(error);
                        // Keeps the latest failure kind as the run's error for SyncRun.finish and
                        // SyncStatus.finished.
                        lastRunError = kind;
                        SyncRun.result(context, session, work, "error");
                        synchronized (LocalState.LOCK) {
                            // Record the error only while the account is current and
                            // the entry has not changed since this attempt started.
                            JSONObject stored = store.get(key);
                            // Example: a failure at time t sets retryAt to t + 60000, one minute
                            // later.
                            if (sessions.current(session) && stored.optLong("revision") == snapshot)
                                store.put(key, stored.put("error", SyncStatus.help(kind))
                                    .put("errorKind", kind)
                                    .put("retryAt", System.currentTimeMillis() + 60000L));
                        }
                        hadFailure = true;
                        // Auth and rate failures stop the loop and also turn off the import below
                        // through canFetch.
                        if (kind.equals("auth") || kind.equals("rate")) break;
                    }
                } finally {
                    // Runs after success, error or early return, keeping SyncStatus.done in step
                    // with SyncRun.
                    SyncStatus.done = SyncRun.done(SyncRun.read(context, account));
                }
            }
            SyncStatus.phase = "import";
            boolean canFetch = !(lastRunError.equals("auth") || lastRunError.equals("rate"));
            // The import runs only if the toggle still allows it; the last argument is true for
            // automatic runs.
            boolean progressed = canFetch && (manual || AppSettings.background(context))
                    && BookmarkImport.run(context, session, !manual);
            // Uses the import's recorded errorKind only when no push error was recorded.
            if (!progressed && lastRunError.isEmpty()) lastRunError = store.get("import:" + session.account).optString("errorKind");
            // Recomputed from stored state after pushes and import; any count above zero schedules
            // the urgent one-shot job.
            int remaining = SyncPlan.due(store.all("sync:" + session.account + ":"), System.currentTimeMillis()).size();
            if (remaining > 0) SyncJob.schedule(context, true);
            // The run is complete only if the import progressed, no item failed
            // and nothing is left due.
            complete = progressed && !hadFailure && remaining == 0;
            SyncRun.finish(context, session, progressed, remaining, lastRunError);
            return complete;
        } catch (Exception error) {
            lastRunError = SyncStatus.failure(error);
            return false;
        } finally {
            // Closes a SyncRun left running by an early return, counting one item as remaining,
            // but only while the starting account is still current.
            if (startedSession != null && sessions.current(startedSession) && "running".equals(SyncRun.read(context, startedAccount).optString("state")))
                SyncRun.finish(context, startedSession, false, 1, lastRunError);
            // Reports status when there was no session or the session is still current; a run
            // whose account changed mid-run reports nothing.
            if (startedSession == null || sessions.current(startedSession))
                SyncStatus.finished(context, startedAccount, complete, lastRunError);
            context.getSharedPreferences("sync-status", Context.MODE_PRIVATE).edit()
                    .putLong("duration:" + startedAccount, SystemClock.elapsedRealtime() - started)
                    .putLong("requests:" + startedAccount, BookmarkApi.metrics.get()[0])
                    .putLong("networkMs:" + startedAccount, BookmarkApi.metrics.get()[1]).apply();
            // Cleared last, so a new run cannot start before this run's status and counters are
            // written.
            RUNNING.set(false);
        }
    }
}
