/*
 * Writes one LocalState entry per content under "history:" plus its id, merging new progress with
 * what is stored; every write runs under LocalState.LOCK.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadingHistory {
    static void record(Context context, JSONObject chapter, int page, boolean complete, boolean userTurn) {
        JSONArray pages = chapter.optJSONArray("pages");
        int total = pages == null ? 0 : pages.length();
        // Clamps page into the chapter: with 10 pages, page 15 becomes 9 and -2 becomes 0; with no
        // pages list, only negatives are raised to 0.
        int safe = Math.max(0, total > 0 ? Math.min(total - 1, page) : page);
        record(context, chapter, ContentProgress.image(chapter.optString("id"), safe, total, complete), userTurn);
    }

    static void record(Context context, JSONObject content, ContentProgress next, boolean userTurn) {
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            try {
                String id = content.optString("id", next.contentId);
                // The content id wins; next.contentId is used when content has no id or an empty
                // one.
                if (id.isEmpty()) id = next.contentId;
                String key = "history:" + id;
                JSONObject old = state.get(key);
                // Completion is sticky: once stored as complete it stays complete.
                boolean complete = old.optBoolean("complete") || next.complete;
                long oldPosition = old.optLong(old.has("position") ? "position" : "page", -1);
                // Automatic updates that change neither position nor completion are dropped; user
                // turns always write, refreshing readAt.
                if (!userTurn && oldPosition == next.position && old.optBoolean("complete") == complete) return;
                ContentProgress saved = new ContentProgress(
                    id, next.kind, next.unit, next.position, next.total, complete, next.updatedAt
                );
                JSONObject value = saved.toJson();
                String pageUrl = content.optString("url");
                value.put("id", id)
                    .put("url", pageUrl)
                    .put("work", work(content, pageUrl))
                    .put("title", content.optString("title", "Глава"))
                    .put("readAt", saved.updatedAt);
                // Image progress also gets page and total keys, which ReadingRetention reads to
                // build its page position.
                if (saved.unit == ContentProgress.Unit.IMAGE_PAGE) {
                    value.put("page", saved.position).put("total", saved.total);
                }
                state.put(key, value);
            } catch (Exception ignored) {}
        }
    }

    private static String work(JSONObject content, String url) {
        String explicit = content.optString("work").trim();
        if (!explicit.isEmpty()) return explicit;
        explicit = content.optString("workId").trim();
        if (!explicit.isEmpty()) return explicit;
        // Without an explicit work or workId, the work comes from the url, or is the url itself if
        // SyncPolicy.work throws.
        try { return SyncPolicy.work(url); } catch (Exception ignored) { return url; }
    }
}
