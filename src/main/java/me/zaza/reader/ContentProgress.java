/*
 * Holds one immutable reading or playback position for a content item, normalised on construction
 * so ids, kinds and units are never null and counts are never negative. The factory methods fix
 * the kind and unit pair for each content type and stamp the current time. fromJson also accepts
 * older records keyed by page, total, id and readAt, and toJson always writes the newer key set
 * back.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class ContentProgress {
    /**
     * Says how position and total are counted; BLOCK is the fallback whenever a unit is missing or
     * unreadable.
     */
    enum Unit { TEXT_OFFSET, IMAGE_PAGE, MEDIA_TIME_MS, BLOCK }

    final String contentId;
    final ContentKind kind;
    final Unit unit;
    final long position;
    final long total;
    final boolean complete;
    final long updatedAt;

    /**
     * A negative position or total is clamped to zero, and a non-positive updatedAt becomes the
     * current wall-clock time, so a record read with updatedAt 0 looks fresh.
     */
    ContentProgress(String contentId, ContentKind kind, Unit unit,
                    long position, long total, boolean complete, long updatedAt) {
        this.contentId = contentId == null ? "" : contentId;
        this.kind = kind == null ? ContentKind.UNKNOWN : kind;
        this.unit = unit == null ? Unit.BLOCK : unit;
        this.position = Math.max(0L, position);
        this.total = Math.max(0L, total);
        this.complete = complete;
        this.updatedAt = updatedAt > 0 ? updatedAt : System.currentTimeMillis();
    }

    static ContentProgress text(String id, long offset, long length, boolean complete) {
        return new ContentProgress(id, ContentKind.TEXT, Unit.TEXT_OFFSET, offset, length,
                complete, System.currentTimeMillis());
    }

    static ContentProgress image(String id, long page, long count, boolean complete) {
        return new ContentProgress(id, ContentKind.IMAGE, Unit.IMAGE_PAGE, page, count,
                complete, System.currentTimeMillis());
    }

    static ContentProgress audio(String id, long position, long duration, boolean complete) {
        return new ContentProgress(id, ContentKind.AUDIO, Unit.MEDIA_TIME_MS,
                position, duration, complete, System.currentTimeMillis());
    }

    static ContentProgress video(String id, long position, long duration, boolean complete) {
        return new ContentProgress(id, ContentKind.VIDEO, Unit.MEDIA_TIME_MS,
                position, duration, complete, System.currentTimeMillis());
    }

    static ContentProgress mixed(String id, long block, long total, boolean complete) {
        return new ContentProgress(id, ContentKind.MIXED, Unit.BLOCK,
                block, total, complete, System.currentTimeMillis());
    }

    /**
     * Image pages count from zero, so page 4 of 10 gives (4+1)/10 = 0.5, while text offset 250 of
     * 1000 gives 0.25. With no total the result comes from complete alone, and it is always
     * clamped to 0..1.
     */
    double fraction() {
        if (total <= 0) return complete ? 1.0 : 0.0;
        double value = unit == Unit.IMAGE_PAGE ? position + 1.0 : position;
        return Math.max(0, Math.min(1, value / total));
    }

    JSONObject toJson() {
        try {
            return new JSONObject().put("contentId", contentId)
                    .put("contentKind", kind.name())
                    .put("positionUnit", unit.name())
                    .put("position", position)
                    .put("positionTotal", total)
                    .put("complete", complete)
                    .put("updatedAt", updatedAt);
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось сериализовать прогресс", e);
        }
    }

    static ContentProgress fromJson(JSONObject json) {
        if (json == null) return new ContentProgress("", ContentKind.UNKNOWN,
                Unit.BLOCK, 0, 0, false, System.currentTimeMillis());
        ContentKind kind = enumKind(json.optString("contentKind"));
        Unit unit = enumUnit(json.optString("positionUnit"));
        // Legacy image records keep the index under page; when neither key is present, optLong
        // yields 0.
        long position = json.has("position") ? json.optLong("position") : json.optLong("page");
        long total = json.optLong(json.has("positionTotal") ? "positionTotal" : "total");
        // A record with a page key and no recognised kind is taken as an image. A page key without
        // positionUnit forces IMAGE_PAGE even when a kind was read.
        if (kind == ContentKind.UNKNOWN && json.has("page")) kind = ContentKind.IMAGE;
        if (!json.has("positionUnit") && json.has("page")) unit = Unit.IMAGE_PAGE;
        return new ContentProgress(json.optString("contentId", json.optString("id")),
                kind, unit, position, total, json.optBoolean("complete"),
                json.optLong("updatedAt", json.optLong("readAt", System.currentTimeMillis())));
    }

    private static ContentKind enumKind(String value) {
        // An exact enum name is tried first; any value that valueOf rejects, including the empty
        // string optString returns for a missing key, goes to ContentKind.parse.
        try { return ContentKind.valueOf(value); } catch (Exception ignored) { return ContentKind.parse(value); }
    }

    private static Unit enumUnit(String value) {
        try { return Unit.valueOf(value); } catch (Exception ignored) { return Unit.BLOCK; }
    }
}
