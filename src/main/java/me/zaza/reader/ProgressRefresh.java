/*
 * Fetches the remote reading position for one work in the background and merges it into local
 * progress, but only if nothing changed locally meanwhile. fetch() checks settings, session and
 * sync metadata, throttles repeats, snapshots the local revision, and hands the network read to a
 * single shared executor. The merge and the optional detail refresh happen afterwards.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ProgressRefresh {
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Keyed by sync key plus session generation, valued by the time of the last started attempt;
     * entries are never removed.
     */
    static final ConcurrentHashMap<String, Long> attempts = new ConcurrentHashMap<>();

    static void fetch(MainActivity activity, String work) {
        if (!AppSettings.background(activity)) return;
        SessionStore store = new SessionStore(activity); SessionStore.Session session = store.get();
        if (session == null) return; LocalState state = new LocalState(activity);
        JSONObject meta = state.get("work:" + work).optJSONObject("syncMeta"); if (meta == null) return;
        String entity = state.syncKey(session.account, work), attempt = entity + ":" + session.generation;
        long now = System.currentTimeMillis(); Long previous = attempts.putIfAbsent(attempt, now);
        // Example: an attempt at 0 s is recorded, one at 30 s is dropped, and one at 75 s proceeds
        // and resets the stamp.
        if (previous != null) { if (now - previous < 60_000) return; attempts.put(attempt, now); }
        // Snapshots taken on the calling thread and compared after the slow network read.
        long openGeneration = activity.openGeneration, revision = state.get(entity).optLong("revision");
        EXEC.execute(() -> { try {
            String remote = BookmarkImportPolicy.position(new BookmarkApi(session.token, activity.getSharedPreferences("reader-settings", Context.MODE_PRIVATE).getString("userAgent", InstalledVersion.sourceUserAgent(activity))).read(meta), work);
            if (remote.isEmpty()) return;
            // Under the shared lock, a changed session or a moved revision means local state was
            // edited in the meantime, and that local edit wins over the remote value.
            synchronized (LocalState.LOCK) { if (!store.current(session) || state.get(entity).optLong("revision") != revision) return;
                state.put(entity, BookmarkImportPolicy.progress(state.get(entity), remote, session.account, work)); }
            // The details view is redrawn only if the same opened work is still showing, as
            // tracked by openGeneration.
            activity.handler.post(() -> { if (!activity.isDestroyed() && activity.openGeneration == openGeneration) activity.library.details(work); });
        } catch (Exception ignored) {} });
    }
}
