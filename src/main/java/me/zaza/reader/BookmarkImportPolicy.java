/*
 * Turns site bookmark list items into local library entries and reconciles reading progress with
 * them. work reduces one remote item to a MANGA element of siteId "1" that is neither deleted nor
 * fully removed. It builds an entry with a normalised URL, title, cover, sync id and a category
 * taken from the bookmark status. merge lays those remote fields over a copy of a stored entry,
 * position accepts a resume URL only for a chapter of the same work, and progress folds a remote
 * position into a sync state. nextOffset steps through the paged list.
 */
package me.zaza.reader;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/** Import and progress rules for site bookmarks. */
final class BookmarkImportPolicy {
    /**
     * Returns null for anything that cannot become an entry: no element id, another site or type,
     * a deleted element, FULL_DELETE status, a URL that is not a work page once resolved, or a
     * blank name.
     */
    static JSONObject work(JSONObject item) throws Exception {
        JSONObject element = item.optJSONObject("element");
        JSONObject id = element == null ? null : element.optJSONObject("elementId");
        if (id == null || !"1".equals(id.optString("siteId")) || !"MANGA".equals(id.optString("type")) ||
                element.optBoolean("deleted") || "FULL_DELETE".equals(item.optString("status"))) return null;
        // elementUrl may be relative. It is resolved against the site root, then checked and
        // normalised by SyncPolicy.work.
        String work = ZazaSource.resolve("https://a.zazaza.me/", element.optString("elementUrl"));
        if (!ZazaSource.workUrl(work)) return null;
        work = SyncPolicy.work(work);
        String title = element.optString("name").trim();
        if (title.isEmpty()) return null;
        // syncMeta keeps the element id in the shape read() compares against. externalId is read
        // as a long, so a non-numeric id throws.
        JSONObject syncMeta = new JSONObject().put("externalId", id.getLong("externalId"))
            .put("siteId", "1").put("type", "MANGA");
        JSONObject entry = new JSONObject().put("url", work).put("title", title)
            .put("imported", true).put("siteStatus", item.optString("status")).put("syncMeta", syncMeta);
        String poster = ZazaSource.resolve("https://a.zazaza.me/", element.optString("picUrl"));
        // The cover is set only when the resolved picture URL passes UrlPolicy.image.
        if (UrlPolicy.image(poster)) entry.put("cover", poster);
        String status = item.optString("status");
        // WATCHING and REVIEWING map to "reading", COMPLETED to "read" and ON_HOLD to "postponed".
        // Any other status, including an empty one, maps to "no category".
        String category = status.equals("WATCHING") || status.equals("REVIEWING") ? "Читаю" :
            status.equals("COMPLETED") ? "Прочитано" : status.equals("ON_HOLD") ? "Отложено" : "Без категории";
        entry.put("category", category);
        return entry;
    }
    /** Copies the remote fields onto a copy of the stored entry; an existing category is kept. */
    static JSONObject merge(JSONObject existing, JSONObject remote, String owner) throws Exception {
        // Parsing the string form gives a separate copy, so existing is left unchanged.
        JSONObject merged = new JSONObject(existing.toString());
        for (String key : new String[]{"url", "title", "cover", "syncMeta", "siteStatus", "imported"})
            if (remote.has(key)) merged.put(key, remote.get(key));
        // remote must carry category, as entries from work() always do, or getString throws.
        if (!merged.has("category")) merged.put("category", remote.getString("category"));
        // Every merged entry is tagged with the importing account and marked as a library member.
        return merged.put("importAccount", owner).put("libraryMember", true);
    }
    /**
     * Returns the resume URL only when it belongs to the same work and its path has three
     * segments, the middle one starting with vol, as in /title/vol1/5. Otherwise, and on any parse
     * error, it returns an empty string.
     */
    static String position(JSONObject state, String work) {
        try {
            String value = SyncTransaction.resume(state);
            return !value.isEmpty() && SyncPolicy.work(value).equals(work) &&
                URI.create(value).getPath().matches("/[^/]+/vol[^/]+/[^/]+/?") ? value : "";
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Works on a copy of old tagged with owner and work, and an empty remote changes nothing else.
     * A clean state adopts remote as both local and baseline and clears conflict. A dirty state
     * only has conflict set when SyncPolicy.decide reports CONFLICT, and this method never clears
     * an existing flag.
     */
    static JSONObject progress(JSONObject old, String remote, String owner, String work) throws Exception {
        JSONObject state = new JSONObject(old.toString()).put("account", owner).put("work", work);
        if (remote.isEmpty()) return state;
        state.put("remote", remote).put("checkedAt", System.currentTimeMillis());
        if (!state.optBoolean("dirty")) state.put("local", remote).put("baseline", remote)
            .put("baselineKnown", true).put("conflict", false);
        else if (SyncPolicy.decide(true, state.optBoolean("baselineKnown"),
                state.optString("baseline"), state.optString("local"), remote) == SyncPolicy.Action.CONFLICT)
            state.put("conflict", true);
        return state;
    }
    /**
     * Returns the next offset, or -1 when done, and total must be within 0 to 1000000. At offset 0
     * with 50 items and a total of 120, it returns 50. At offset 100 with 20 items, 120 >= 120
     * gives -1. An empty page before the total is reached throws instead of repeating the same
     * offset.
     */
    static int nextOffset(JSONObject page, int offset) throws Exception {
        JSONArray items = page.getJSONArray("list");
        long total = page.getLong("total");
        if (total < 0 || total > 1_000_000) throw new IllegalStateException("Некорректное количество закладок");
        int next = offset + items.length();
        if (next >= total) return -1;
        if (items.length() == 0) throw new IllegalStateException("Сервис вернул неполный список закладок");
        return next;
    }
}
