/*
 * Turns a content item or a stored queue entry into a queue-ready description: a download plan
 * plus an asset count and a byte total. fromItem resolves a fresh plan and sums the item's asset
 * sizes. fromQueue rebuilds the plan from the record's saved route. queueRecord writes the entry
 * with state "waiting" when the plan can run now and "error", with a reason from errorMessage,
 * otherwise.
 */
package me.zaza.reader;

import java.util.List;

import org.json.JSONObject;

final class ContentDownloadSpec {
    final ContentDownloadPlan plan;
    final String url;
    final String title;
    final ContentKind kind;
    final int assetCount;
    final long bytesTotal;

    ContentDownloadSpec(ContentDownloadPlan plan, int assetCount,
                        long bytesTotal) {
        this.plan = plan == null
                ? ContentDownloadPlan.unavailable(null, ContentKind.UNKNOWN, "", "")
                : plan;
        url = this.plan.url;
        title = this.plan.title;
        kind = this.plan.kind;
        // Negative counts and sizes are clamped to zero.
        this.assetCount = Math.max(0, assetCount);
        this.bytesTotal = Math.max(0L, bytesTotal);
    }

    static ContentDownloadSpec fromItem(JSONObject item) {
        if (item == null)
            return new ContentDownloadSpec(ContentDownloadPlan.unavailable(
                    null, ContentKind.UNKNOWN, "", ""), 0, 0L);
        ContentDownloadPlan plan = ContentDownloadPlan.resolve(item);
        List<ContentAsset> assets = ContentAsset.from(item);
        long bytes = 0L;
        for (ContentAsset asset : assets) bytes += asset.sizeBytes;
        int count = assets.size();
        // "expected" is used only when no assets are listed. For example, no assets and expected
        // -3 give a count of 0.
        if (count == 0 && item.has("expected"))
            count = Math.max(0, item.optInt("expected"));
        return new ContentDownloadSpec(plan, count, bytes);
    }

    static ContentDownloadSpec fromQueue(JSONObject queueItem) {
        if (queueItem == null)
            return new ContentDownloadSpec(ContentDownloadPlan.unavailable(
                    null, ContentKind.UNKNOWN, "", ""), 0, 0L);
        // "assetCount" wins, "pagesTotal" is the fallback, and 0 is used when neither is present.
        int count = queueItem.optInt("assetCount",
                queueItem.optInt("pagesTotal", 0));
        return new ContentDownloadSpec(ContentDownloadPlan.fromQueue(
                queueItem), count, queueItem.optLong("bytesTotal", 0L));
    }

    /**
     * Needs an IMAGE_WEB route and a non-empty canonical URL, so an IMAGE_WEB plan whose URL fails
     * normalisation is not downloadable.
     */
    boolean downloadableNow() {
        return plan.executableNow() && !canonicalUrl().isEmpty();
    }

    boolean plannedBySource() {
        return plan.planned();
    }

    boolean requiresPageExtraction() {
        return plan.requiresPageExtraction();
    }

    /**
     * The order value is stored as "created". persist then adds the route and source fields, and
     * an error reason is added only for entries that cannot run now.
     */
    JSONObject queueRecord(long order) {
        try {
            JSONObject record = new JSONObject()
                    .put("url", canonicalUrl()).put("title", title)
                    .put("contentKind", kind.name())
                    .put("state", downloadableNow() ? "waiting" : "error")
                    .put("created", order).put("assetCount", assetCount)
                    .put("bytesTotal", bytesTotal);
            plan.persist(record);
            if (!downloadableNow())
                record.put("error", errorMessage());
            return record;
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Не удалось создать запись загрузки", e);
        }
    }

    String errorMessage() {
        // The checks run from most specific to least: a declared route with no runner, then an
        // IMAGE item with a bad address, then the generic case.
        if (plan.planned() && !plan.executableNow())
            return "Маршрут загрузки " + plan.route.name()
                    + " объявлен источником, но исполнитель пока не подключён";
        if (kind == ContentKind.IMAGE)
            return "Недопустимый адрес контента";
        return "Источник не предоставляет поддерживаемый маршрут офлайн-загрузки";
    }

    /**
     * Only IMAGE_WEB URLs are normalised through chapterUrl. If that throws, or gives an empty
     * result, the empty string is returned.
     */
    String canonicalUrl() {
        if (url.isEmpty()) return "";
        if (plan.route == ContentDownloadPlan.Route.IMAGE_WEB) {
            try {
                return UrlPolicy.chapterUrl(url);
            } catch (Exception ignored) {
                return "";
            }
        }
        return url;
    }
}
