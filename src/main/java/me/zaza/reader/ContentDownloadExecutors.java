/*
 * Keeps a registry of download workers, keyed by trimmed source id plus route, and runs a download
 * plan through the matching worker. The registry is shared static state that is read and written
 * only inside methods synchronized on the class. execute finds the worker and checks for
 * cancellation before and after the fetch. It then confirms the payload's own kind, builds a
 * storage record with textRecord or mixedRecord on top of baseRecord, and saves it through
 * ContentStore. findExisting and matches let callers detect an already stored item before
 * downloading.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class ContentDownloadExecutors {
    /**
     * Keys have the form "sourceId|ROUTE". Installing a second worker under the same key silently
     * replaces the first.
     */
    private static final Map<String, SourceDownloadWorker> workers = new LinkedHashMap<>();

    private ContentDownloadExecutors() {
    }

    /**
     * Rejects a null worker, a blank source id, and the NONE and IMAGE_WEB routes, so only
     * source-specific routes ever get registered. For example, id " abc " with TEXT_SOURCE is
     * stored under "abc|TEXT_SOURCE".
     */
    static synchronized void install(SourceDownloadWorker worker) {
        if (worker == null || worker.sourceId() == null || worker.sourceId().trim().isEmpty()) {
            throw new IllegalArgumentException("Worker sourceId обязателен");
        }
        ContentDownloadPlan.Route route = worker.route();
        if (route == null || route == ContentDownloadPlan.Route.NONE || route == ContentDownloadPlan.Route.IMAGE_WEB) {
            throw new IllegalArgumentException("Worker route недопустим");
        }
        workers.put(key(worker.sourceId(), route), worker);
    }

    /**
     * Empties the whole registry, so every later worker lookup returns null until install is
     * called again.
     */
    static synchronized void resetForTests() {
        workers.clear();
    }

    /**
     * A non-null IMAGE_WEB plan counts as available without any worker. Every other route needs a
     * registered worker for its source id; a null plan gives false.
     */
    static synchronized boolean available(ContentDownloadPlan plan) {
        return plan != null && (plan.route == ContentDownloadPlan.Route.IMAGE_WEB
                || workers.containsKey(key(plan.sourceId, plan.route)));
    }

    /**
     * Returns null for a null plan or an unregistered key. Because install refuses IMAGE_WEB, this
     * never returns a worker for that route.
     */
    static synchronized SourceDownloadWorker worker(ContentDownloadPlan plan) {
        return plan == null ? null : workers.get(key(plan.sourceId, plan.route));
    }

    /**
     * Scans the stored list in order and returns the first record that matches. It returns null
     * when nothing matches or when the context or plan is missing.
     */
    static JSONObject findExisting(Context context, ContentDownloadPlan plan) {
        if (context == null || plan == null) return null;
        for (JSONObject item : new ContentStore(context).list())
            if (matches(item, plan)) return item;
        return null;
    }

    /**
     * Every failure is thrown rather than returned. IllegalArgumentException covers bad input or a
     * payload of the wrong kind, IllegalStateException covers a missing or wrongly typed worker,
     * and InterruptedIOException covers cancellation.
     */
    static JSONObject execute(Context context,
                              ContentDownloadPlan plan,
                              SourceDownloadWorker.Cancellation cancellation,
                              SourceDownloadWorker.Progress progress) throws Exception {
        if (context == null || plan == null)
            throw new IllegalArgumentException("План загрузки отсутствует");
        SourceDownloadWorker worker = worker(plan);
        if (worker == null)
            throw new IllegalStateException(plan.route.name() + " worker не установлен");
        // Null callbacks become a never-cancelled check and a no-op progress sink. This means
        // workers and the checks below can call them without testing for null.
        SourceDownloadWorker.Cancellation checkedCancellation = cancellation == null
                ? () -> false
                : cancellation;
        SourceDownloadWorker.Progress checkedProgress = progress == null
                ? (completed, total) -> {
                }
                : progress;
        // Checking before the worker runs keeps an already cancelled job from invoking the worker
        // at all.
        if (checkedCancellation.cancelled())
            throw new InterruptedIOException("Загрузка отменена");
        if (plan.route == ContentDownloadPlan.Route.TEXT_SOURCE) {
            JSONObject content = worker.fetch(context, plan, checkedCancellation, checkedProgress);
            if (content == null)
                throw new IllegalStateException("Источник вернул пустой TEXT payload");
            // A second check after fetching keeps a job cancelled during the fetch from being
            // saved.
            if (checkedCancellation.cancelled())
                throw new InterruptedIOException("Загрузка отменена");
            // The kind comes from describing the returned payload itself, not from plan.kind, so a
            // worker returning the wrong shape is refused.
            ContentDescriptor descriptor = ContentEngine.describe(content);
            if (descriptor.kind != ContentKind.TEXT)
                throw new IllegalArgumentException("Источник вернул не TEXT payload");
            return new ContentStore(context).saveText(textRecord(plan, content));
        }
        if (plan.route == ContentDownloadPlan.Route.MIXED_SOURCE) {
            // Only the subtype offers fetchMixed, so a worker installed under MIXED_SOURCE with
            // the plain interface is refused here.
            if (!(worker instanceof MixedSourceDownloadWorker))
                throw new IllegalStateException("MIXED_SOURCE worker имеет неверный тип");
            // The try-with-resources closes the payload after saving or on any exception thrown
            // inside the block. A null payload is not closed and falls through to the null check.
            try (MixedDownloadPayload content = ((MixedSourceDownloadWorker) worker)
                    .fetchMixed(context, plan, checkedCancellation, checkedProgress)) {
                if (content == null)
                    throw new IllegalStateException("Источник вернул пустой MIXED payload");
                if (checkedCancellation.cancelled())
                    throw new InterruptedIOException("Загрузка отменена");
                ContentDescriptor descriptor = ContentEngine.describe(content.content);
                if (descriptor.kind != ContentKind.MIXED)
                    throw new IllegalArgumentException("Источник вернул не MIXED payload");
                // The image blocks travel beside the record rather than inside it. Saving happens
                // inside the try, so the payload stays open until saveMixed returns.
                return new ContentStore(context)
                        .saveMixed(mixedRecord(plan, content.content), content.imageBlocks);
            }
        }
        // Reached for MEDIA_SOURCE, whose workers install accepts but which has no branch above.
        throw new IllegalArgumentException("Исполнитель маршрута пока не подключён");
    }

    /**
     * The kinds must be equal, and a non-empty plan source id must equal the item's. After that, a
     * plan content id decides alone. Without one, the URLs must be equal and non-empty. For
     * example, a plan with an empty content id and an empty URL never matches.
     */
    static boolean matches(JSONObject item, ContentDownloadPlan plan) {
        if (item == null || plan == null)
            return false;
        if (ContentDescriptor.from(item).kind != plan.kind)
            return false;
        // An empty plan source id skips this test, so items from any source can match.
        if (!plan.sourceId.isEmpty() && !plan.sourceId.equals(item.optString("sourceId")))
            return false;
        String itemContent = item.optString("sourceContentId");
        if (!plan.sourceContentId.isEmpty())
            return plan.sourceContentId.equals(itemContent);
        return !plan.url.isEmpty() && plan.url.equals(item.optString("url"));
    }

    /**
     * Copies only the first field present, in the order text, html, blocks. A payload holding both
     * text and html is stored with text only.
     */
    private static JSONObject textRecord(ContentDownloadPlan plan, JSONObject content)
            throws Exception {
        JSONObject record = baseRecord(plan, ContentKind.TEXT);
        if (content.has("text"))
            record.put("text", content.optString("text"));
        else if (content.has("html"))
            record.put("html", content.optString("html"));
        else if (content.has("blocks"))
            record.put("blocks", content.optJSONArray("blocks"));
        else
            throw new IllegalArgumentException("TEXT payload не содержит текста");
        return record;
    }

    private static JSONObject mixedRecord(ContentDownloadPlan plan, JSONObject content)
            throws Exception {
        JSONObject record = baseRecord(plan, ContentKind.MIXED);
        // Serialising and reparsing makes a separate copy, so the stored blocks array is not
        // shared with the worker's payload object.
        JSONObject checkedClone = new JSONObject(content.toString());
        if (checkedClone.optJSONArray("blocks") == null)
            throw new IllegalArgumentException("MIXED payload не содержит blocks");
        record.put("blocks", checkedClone.getJSONArray("blocks"));
        return record;
    }

    /**
     * The plan's content id is stored under "id", and only when non-empty. Blank work fields are
     * left out entirely.
     */
    private static JSONObject baseRecord(ContentDownloadPlan plan, ContentKind kind)
            throws Exception {
        JSONObject record = new JSONObject()
                .put("sourceId", plan.sourceId).put("url", plan.url)
                .put("title", plan.title).put("contentKind", kind.name());
        if (!plan.sourceContentId.isEmpty()) record.put("id", plan.sourceContentId);
        put(record, "work", plan.work);
        put(record, "workId", plan.workId);
        put(record, "workTitle", plan.workTitle);
        return record;
    }

    /**
     * A null source id becomes empty and a null route becomes NONE, so lookups with incomplete
     * plans build a key without throwing.
     */
    private static String key(String sourceId, ContentDownloadPlan.Route route) {
        return (sourceId == null ? "" : sourceId.trim())
                + "|" + (route == null ? ContentDownloadPlan.Route.NONE : route).name();
    }

    /**
     * Skips null or blank values and stores trimmed text.
     */
    private static void put(JSONObject target, String name, String value) throws Exception {
        if (value != null && !value.trim().isEmpty()) target.put(name, value.trim());
    }
}
