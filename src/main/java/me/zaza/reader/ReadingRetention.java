/*
 * Deletes downloaded chapters that come before their work's current reading position when
 * autoDeleteRead is on. schedule debounces requests on the main looper and then runs the sweep on
 * StorageUi.EXEC; run groups chapters by work, finds each position, and deletes earlier chapters
 * only while the setting, account and position stay the same.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class ReadingRetention {
    static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last posted sweep request; schedule is synchronized so replacing it and cancelling the old
     * one happen together.
     */
    static Runnable pending;

    static synchronized void schedule(Context context) {
        Context app = context.getApplicationContext();
        if (!AppSettings.prefs(app).getBoolean("autoDeleteRead", false)) return;
        // Cancelling the earlier request makes a burst of calls produce one sweep, three seconds
        // after the last call.
        if (pending != null) handler.removeCallbacks(pending);
        pending = () -> StorageUi.EXEC.execute(() -> run(app));
        handler.postDelayed(pending, 3000);
    }

    static String position(LocalState state, String owner, String work) {
        JSONObject sync = state.sync(owner, work);
        // A sync conflict yields an empty position, which run treats as a reason to skip this
        // work.
        if (sync.optBoolean("conflict")) return "";
        // Unsynced local changes win over the remote position.
        String current = sync.optString(sync.optBoolean("dirty") ? "local" : "remote");
        if (!current.isEmpty()) return current;
        JSONObject latest = null;
        for (JSONObject value : state.all("history:")) {
            if (work.equals(value.optString("work"))
                    && (latest == null || value.optLong("readAt") > latest.optLong("readAt"))) {
                latest = value;
            }
        }
        // Falls back to the most recently read history entry of the work, e.g. its url plus
        // "#page=4"; an entry without page gives 0.
        return latest == null ? "" : latest.optString("url") + "#page=" + latest.optInt("page");
    }

    static void run(Context context) {
        if (!AppSettings.prefs(context).getBoolean("autoDeleteRead", false)) return;
        LocalState state = new LocalState(context);
        ChapterStore store = new ChapterStore(context);
        String owner = new SessionStore(context).account();
        List<JSONObject> chapters = store.list();
        Set<String> works = new HashSet<>();
        for (JSONObject chapter : chapters) works.add(SyncPolicy.work(chapter.optString("url")));
        for (String work : works) {
            String position = position(state, owner, work);
            if (position.isEmpty()) continue;
            boolean positionDownloaded = false;
            for (JSONObject chapter : chapters) {
                // The chapter at the position counts as downloaded when its ReadOrder.key matches.
                if (ReadOrder.key(position).equals(ReadOrder.key(chapter.optString("url")))) positionDownloaded = true;
            }
            boolean positionComplete = false;
            for (JSONObject entry : state.all("history:")) {
                if (ReadOrder.key(position).equals(ReadOrder.key(entry.optString("url")))
                        && entry.optBoolean("complete")) positionComplete = true;
            }
            JSONObject recentRead = null;
            for (JSONObject chapter : chapters) {
                String url = chapter.optString("url");
                if (!ReadOrder.before(url, position)) continue;
                if (recentRead == null || ReadOrder.before(recentRead.optString("url"), url)) recentRead = chapter;
            }
            for (JSONObject chapter : chapters) {
                String url = chapter.optString("url");
                String id = chapter.optString("id");
                if (!ReadOrder.before(url, position)) continue;
                // The newest downloaded chapter before the position is kept unless the position's
                // chapter is both downloaded and marked complete in history.
                if ((!positionComplete || !positionDownloaded)
                        && recentRead != null
                        && ReadOrder.key(url).equals(ReadOrder.key(recentRead.optString("url")))) {
                    continue;
                }
                // Before each deletion the setting, account and position are checked again and the
                // whole sweep stops if any changed; the same check is passed to deleteIf.
                if (!AppSettings.prefs(context).getBoolean("autoDeleteRead", false)
                        || !owner.equals(new SessionStore(context).account())
                        || !position.equals(position(state, owner, work))) return;
                store.deleteIf(id, () -> AppSettings.prefs(context).getBoolean("autoDeleteRead", false)
                    && owner.equals(new SessionStore(context).account())
                    && position.equals(position(state, owner, work)));
            }
        }
    }
}
