/*
 * Holds an immutable decision about how one content item would be downloaded: the route, the
 * source identity, the URL, the titles and the content kind. resolve builds it from a catalog item
 * by asking the item's source adapter. fromQueue rebuilds it from a stored queue record, and
 * persist writes the routing fields back into such a record. The constructor normalises every
 * input: strings are trimmed with null becoming empty, the route defaults to NONE, the kind to
 * UNKNOWN, and a blank title to a fixed default.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class ContentDownloadPlan {
    /**
     * Of these routes, only IMAGE_WEB is treated as runnable by executableNow. NONE means no
     * download route is known.
     */
    enum Route {IMAGE_WEB, TEXT_SOURCE, MIXED_SOURCE, MEDIA_SOURCE, NONE}

    final Route route;
    final String sourceId;
    final String sourceContentId;
    final String url;
    final String title;
    final String work;
    final String workId;
    final String workTitle;
    final ContentKind kind;

    ContentDownloadPlan(Route route,
                        String sourceId,
                        String sourceContentId,
                        String url,
                        String title,
                        String work,
                        String workId,
                        String workTitle,
                        ContentKind kind) {
        this.route = route == null ? Route.NONE : route;
        this.sourceId = clean(sourceId);
        this.sourceContentId = clean(sourceContentId);
        this.url = clean(url);
        // A blank or whitespace-only title is replaced by the same default that fromItem and
        // fromQueue pass to optString.
        this.title = clean(title).isEmpty() ? "Контент" : clean(title);
        this.work = clean(work);
        this.workId = clean(workId);
        this.workTitle = clean(workTitle);
        this.kind = kind == null ? ContentKind.UNKNOWN : kind;
    }

    /**
     * A blank item source id selects the current adapter; otherwise the adapter is looked up by
     * id. Any exception during lookup is swallowed, so the method falls back to a NONE plan whose
     * kind is described from the item.
     */
    static ContentDownloadPlan resolve(JSONObject item) {
        if (item == null)
            return unavailable(null, ContentKind.UNKNOWN, "", "");
        String sourceId = item.optString("sourceId").trim();
        SourceAdapter source = null;
        try {
            source = sourceId.isEmpty()
                    ? SourceAdapters.current()
                    : SourceAdapters.all().get(sourceId);
        } catch (Exception ignored) {
        }
        // The adapter chooses the route, usually through one of the factory methods below.
        if (source != null) return source.downloadPlan(item);
        ContentKind kind = ContentEngine.describe(item).kind;
        return unavailable(item, kind, sourceId, item.optString("url"));
    }

    static ContentDownloadPlan imageWeb(SourceAdapter source, JSONObject item, String url) {
        return fromItem(Route.IMAGE_WEB, source == null ? "" : source.id(),
                item, ContentKind.IMAGE, url);
    }

    static ContentDownloadPlan textSource(SourceAdapter source, JSONObject item, String url) {
        return fromItem(Route.TEXT_SOURCE, source == null ? "" : source.id(),
                item, ContentKind.TEXT, url);
    }

    static ContentDownloadPlan mixedSource(SourceAdapter source, JSONObject item, String url) {
        return fromItem(Route.MIXED_SOURCE, source == null ? "" : source.id(),
                item, ContentKind.MIXED, url);
    }

    /**
     * Only AUDIO or VIDEO is accepted, so a media plan always has a kind that usesMediaCore treats
     * as media.
     */
    static ContentDownloadPlan mediaSource(SourceAdapter source, JSONObject item,
                                           ContentKind kind, String url) {
        if (kind != ContentKind.AUDIO && kind != ContentKind.VIDEO)
            throw new IllegalArgumentException("Media route requires AUDIO or VIDEO");
        return fromItem(Route.MEDIA_SOURCE, source == null ? "" : source.id(),
                item, kind, url);
    }

    static ContentDownloadPlan unavailable(JSONObject item, ContentKind kind,
                                           String sourceId, String url) {
        return fromItem(Route.NONE, sourceId, item, kind, url);
    }

    /**
     * A null item is treated as an empty one. The content id prefers "sourceContentId" and falls
     * back to "id", while the URL comes from the caller, not from the item.
     */
    private static ContentDownloadPlan fromItem(Route route, String sourceId, JSONObject item,
                                                ContentKind kind, String url) {
        if (item == null) item = new JSONObject();
        String contentId = item.optString("sourceContentId").trim();
        if (contentId.isEmpty()) contentId = item.optString("id").trim();
        return new ContentDownloadPlan(route, sourceId, contentId, url,
                item.optString("title", "Контент"),
                item.optString("work"), item.optString("workId"),
                item.optString("workTitle"), kind);
    }

    /**
     * An unknown or unparsable route name becomes NONE. The kind and route are inferred only when
     * the record has no "downloadRoute" field at all; a present but invalid value stays NONE.
     */
    static ContentDownloadPlan fromQueue(JSONObject item) {
        if (item == null)
            return unavailable(null, ContentKind.UNKNOWN, "", "");
        ContentKind kind = ContentKind.parse(item.optString("contentKind"));
        String url = item.optString("url");
        Route route = parseRoute(item.optString("downloadRoute"));
        if (route == Route.NONE && !item.has("downloadRoute")) {
            // Example: a record with an unknown kind and a non-empty URL becomes IMAGE, and it
            // gets IMAGE_WEB only if chapterUrl returns a non-empty string.
            if (kind == ContentKind.UNKNOWN && !url.isEmpty()) kind = ContentKind.IMAGE;
            try {
                // If chapterUrl throws or returns an empty string, the route stays NONE.
                if (kind == ContentKind.IMAGE && !UrlPolicy.chapterUrl(url).isEmpty())
                    route = Route.IMAGE_WEB;
            } catch (Exception ignored) {
            }
        }
        return new ContentDownloadPlan(route, item.optString("sourceId"),
                item.optString("sourceContentId"), url,
                item.optString("title", "Контент"), item.optString("work"),
                item.optString("workId"), item.optString("workTitle"), kind);
    }

    boolean planned() {
        return route != Route.NONE;
    }

    /**
     * Both this method and requiresPageExtraction currently key on IMAGE_WEB alone.
     */
    boolean executableNow() {
        return route == Route.IMAGE_WEB;
    }

    boolean requiresPageExtraction() {
        return route == Route.IMAGE_WEB;
    }

    /**
     * Persists the immutable routing decision in a queue record.
     */
    JSONObject persist(JSONObject target) {
        // Writes only the routing fields plus non-blank work fields. The URL, title and kind are
        // left for the caller to write, and JSON errors are rethrown as IllegalStateException.
        try {
            target.put("downloadRoute", route.name())
                    .put("sourceId", sourceId)
                    .put("sourceContentId", sourceContentId);
            put(target, "work", work);
            put(target, "workId", workId);
            put(target, "workTitle", workTitle);
            return target;
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Не удалось сохранить маршрут загрузки", e);
        }
    }

    /**
     * valueOf throws for a null value as well as an unknown name, and both cases map to NONE.
     */
    private static Route parseRoute(String value) {
        try {
            return Route.valueOf(value);
        } catch (Exception ignored) {
            return Route.NONE;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static void put(JSONObject target, String name,
                            String value) throws Exception {
        if (value != null && !value.trim().isEmpty())
            target.put(name, value.trim());
    }
}
