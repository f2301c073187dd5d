/*
 * Imports an account's bookmarks from the remote list service page by page, storing each work
 * entry and any reading position in LocalState. A progress record under a per-account key holds
 * the schema, session generation, next offset, last page hash, completion flag and retry time. A
 * later call uses it to resume, to return early once complete, or to wait out a back-off. Each
 * page's writes and its progress update happen together under LocalState.LOCK. Failures record an
 * error kind and a one-minute retry delay, and retry clears the record and starts a manual sync.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkImport {
    /**
     * Foreground variant, so the background-setting checks never stop the import.
     */
    static boolean run(Context context, SessionStore.Session session) { return run(context, session, false); }

    static boolean run(Context context, SessionStore.Session session, boolean background) {
        SessionStore sessions = new SessionStore(context);
        LocalState state = new LocalState(context);
        String key = "import:" + session.account;
        JSONObject progress = state.get(key);
        long now = System.currentTimeMillis();
        // Saved progress is only resumed for the same session generation and schema.
        if (progress.optLong("generation", -1) != session.generation || progress.optInt("schema") != 2) progress = new JSONObject();
        if (progress.optBoolean("complete")) return true;
        // After a failure at time t, retryAt is t + 60000, so calls before then return false
        // without any request.
        if (progress.optLong("retryAt") > now) return false;
        try {
            BookmarkApi api = new BookmarkApi(session.token, context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE)
                    .getString("userAgent", "ZazaReader/0.6.1"));
            int offset = progress.optInt("offset"), imported = progress.optInt("imported");
            // At most five pages per run; the rest is left to a scheduled sync.
            for (int attempt = 0; attempt < 5; attempt++) {
                // Checked before every request, so an interrupt, disabled background sync or a
                // replaced session stops the import before the next fetch.
                if (Thread.currentThread().isInterrupted() || (background && !AppSettings.background(context)) || !sessions.current(session))
                    return false;
                JSONObject page = api.post("list", new JSONObject().put("includeUpdates", false).put("limit", 50).put("offset", offset));
                int next = BookmarkImportPolicy.nextOffset(page, offset);
                JSONArray list = page.getJSONArray("list");
                String pageHash = ChapterStore.id(list.toString());
                // The same list hash at a nonzero offset means the service returned the previous
                // page again; throwing sends this into the back-off path instead of looping on it.
                if (offset > 0 && pageHash.equals(progress.optString("lastPage"))) throw new IllegalStateException(
                        "Сервис повторил предыдущую страницу");
                synchronized (LocalState.LOCK) {
                    // Checked again under the lock because settings or the session may have
                    // changed while the request was in flight.
                    if (background && !AppSettings.background(context)) return false;
                    if (!sessions.current(session)) return false;
                    for (int batchIndex = 0; batchIndex < list.length(); batchIndex++) {
                        JSONObject item = list.optJSONObject(batchIndex);
                        if (item == null) continue; JSONObject work = BookmarkImportPolicy.work(item); if (work == null) continue;
                        String workLocalKey = "work:" + work.getString("url");
                        JSONObject existing = state.get(workLocalKey);
                        // Only works with no stored url are counted, so a page re-imported after
                        // an interruption does not inflate the total.
                        if (!existing.has("url")) imported++;
                        state.put(workLocalKey, BookmarkImportPolicy.merge(existing, work, session.account));
                        String sourceUrl = work.getString("url"), position = BookmarkImportPolicy.position(item, sourceUrl);
                        if (!position.isEmpty()) { String localKey = state.syncKey(session.account, sourceUrl);
                            state.put(localKey, BookmarkImportPolicy.progress(state.get(localKey), position, session.account, sourceUrl)); }
                    }
                    // A negative next marks the last page, so offset resets to 0 and complete is
                    // set, and later calls return at the complete check.
                    progress.put("schema", 2).put("lastPage", pageHash).put("generation", session.generation)
                            .put("offset", next < 0 ? 0 : next).put("complete", next < 0)
                            .put("imported", imported).put("siteTotal", page.getLong("total")).put("updatedAt", System.currentTimeMillis());
                    // A successful page clears any earlier failure, including its back-off.
                    progress.remove("error"); progress.remove("errorKind"); progress.remove("retryAt");
                    state.put(key, progress);
                }
                if (next < 0) return true; offset = next;
            }
            // Reached only after five pages without reaching the end, and the scheduled sync
            // resumes from the stored offset.
            SyncJob.schedule(context, true);
        } catch (Exception e) {
            synchronized (LocalState.LOCK) {
                // A session that is no longer current writes no error, leaving the stored record
                // alone.
                if (sessions.current(session)) try {
                    progress.put("schema", 2).put("generation", session.generation).put("complete", false)
                            .put("retryAt", System.currentTimeMillis() + 60_000)
                            .put("error", SyncStatus.help(SyncStatus.failure(e))).put("errorKind", SyncStatus.failure(e));
                    state.put(key, progress);
                } catch (Exception ignored) { }
            }
            return false;
        }
        return false;
    }

    /**
     * Deletes the current account's record under the lock, so the next run starts at offset 0 with
     * no back-off.
     */
    static void retry(Context context) { SessionStore sessions = new SessionStore(context);
        synchronized (LocalState.LOCK) { String account = sessions.account();
            if (!account.isEmpty()) new LocalState(context).remove("import:" + account); }
        SyncEngine.manual(context); }
}
