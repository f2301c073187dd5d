/*
 * Manages download queue records stored in LocalState under "queue:" keys (shown to the user) and
 * "autoqueue:" keys (added automatically). Each record is a JSON object whose "state" string
 * drives everything. rows loads and orders the records, and the active, pending and eligible
 * checks classify their states. control, controlUrl and promote edit rows under LocalState.LOCK
 * and then call wake, which starts DownloadService or schedules ChapterAutoJob. The prune, deleted
 * and deletedContent helpers drop finished rows once their chapter or content is gone.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class DownloadQueue {
    /**
     * These are the states the worker still owns or will pick up without any user action.
     */
    static boolean active(String state) {
        return Arrays.asList("waiting", "running", "verifying", "retry", "network").contains(state);
    }

    /**
     * Adds paused and error, states that still need a resume or retry to finish; done, manual,
     * cancelled and skipped are excluded.
     */
    static boolean pending(String state) {
        return active(state) || Arrays.asList("paused", "error").contains(state);
    }

    /**
     * Because && binds tighter than ||, the retryAt check applies only to retry rows. A retry row
     * with no retryAt defaults to 0 and is eligible at once.
     */
    static boolean eligible(JSONObject record, long now) {
        String state = record.optString("state");
        return state.equals("waiting") || state.equals("network")
                || state.equals("retry") && record.optLong("retryAt", 0L) <= now;
    }

    /**
     * Linear backoff with the attempt clamped to 1..3. Attempt 0 gives now + 30 s, attempt 2 gives
     * 60 s, and attempt 7 gives 90 s.
     */
    static long retryAt(int attempt, long now) {
        return now + Math.max(1, Math.min(3, attempt)) * 30_000L;
    }

    /**
     * Falls back to the raw URL when UrlPolicy.chapterUrl throws, so comparisons still work for
     * URLs it rejects.
     */
    static String canonical(String url) {
        try { return UrlPolicy.chapterUrl(url); }
        catch (Exception ignored) { return url; }
    }

    /**
     * Order of lookup: the stored "work" field, then SyncPolicy.work on the url, then the legacy
     * "workId", then "sourceId:url" or the bare url. Whatever SyncPolicy.work returns is used as
     * is, so the later fallbacks run only when it throws.
     */
    static String workKey(JSONObject record) {
        if (record == null) return "";
        String saved = record.optString("work").trim();
        if (!saved.isEmpty()) return saved;
        try {
            return SyncPolicy.work(record.optString("url"));
        }
        catch (Exception ignored) {}
        String legacy = record.optString("workId").trim();
        if (!legacy.isEmpty()) return legacy;
        String sourceId = record.optString("sourceId").trim();
        String workId = record.optString("url").trim();
        return sourceId.isEmpty() ? workId : sourceId + ":" + workId;
    }

    /**
     * Uses ReadOrder.key of the url when it is non-empty. Otherwise it builds
     * sourceId|sourceContentId, then sourceId|id, then sourceId|canonical url; for example,
     * sourceId "s1" with only id "42" gives "s1|42". The identity is hashed with ChapterStore.id,
     * and a failure is rethrown unchecked, so callers never get a blank key.
     */
    static String taskKey(JSONObject record) {
        if (record == null) return "";
        String logical = ReadOrder.key(record.optString("url"));
        String sourceId = record.optString("sourceId").trim();
        String contentId = record.optString("sourceContentId").trim();
        if (contentId.isEmpty()) contentId = record.optString("id").trim();
        String identity = logical.isEmpty() ? sourceId + "|"
                + (contentId.isEmpty() ? canonical(record.optString("url")) : contentId) : logical;
        try { return ChapterStore.id(identity); }
        catch (Exception e) { throw new IllegalStateException("Не удалось создать ключ загрузки", e); }
    }

    /**
     * The same chapter always maps to one autoqueue key, so repeated detections overwrite the
     * entry instead of adding another.
     */
    static String autoKey(JSONObject record) {
        return "autoqueue:" + taskKey(record);
    }

    /**
     * For text and mixed routes, it first checks a stored contentId in ContentStore and then asks
     * the executors for an existing result. Other routes look for chapter.json in the folder keyed
     * by the hashed canonical url. Any exception counts as not saved.
     */
    static boolean saved(Context context, JSONObject record) {
        try {
            ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(record);
            if (spec.plan.route == ContentDownloadPlan.Route.TEXT_SOURCE
                    || spec.plan.route == ContentDownloadPlan.Route.MIXED_SOURCE) {
                String saved = record.optString("contentId");
                if (!saved.isEmpty() && new ContentStore(context).find(saved) != null) return true;
                return ContentDownloadExecutors.findExisting(context, spec.plan) != null;
            }
            File folder = new ChapterStore(context).folder(
                    ChapterStore.id(canonical(record.optString("url"))));
            return new File(folder, "chapter.json").isFile();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns null when the item cannot be downloaded now and no executor is available for its
     * plan, or on any exception. Otherwise it returns a waiting record with the error cleared, a
     * detectedAt stamp and, when known, the work key.
     */
    static JSONObject autoRecord(JSONObject update, long now) {
        try {
            ContentDownloadSpec spec = ContentDownloadSpec.fromItem(update);
            if (!spec.downloadableNow()
                    && !ContentDownloadExecutors.available(spec.plan)) return null;
            JSONObject record = spec.queueRecord(now).put("state", "waiting").put("error", "")
                    .put("detectedAt", now);
            String workId = workKey(update);
            if (!workId.isEmpty()) record.put("work", workId);
            return record;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Requires the autoNewChapters preference, a non-empty work key, and existing downloads for
     * that work. The put under autoKey replaces any earlier auto record for the same chapter.
     */
    static boolean enqueueAuto(Context context, JSONObject update) {
        if (context == null || update == null
                || !AppSettings.prefs(context).getBoolean("autoNewChapters", false)) return false;
        String workId = workKey(update);
        if (workId.isEmpty() || !ChapterUpdates.hasDownloads(context, workId)) return false;
        JSONObject record = autoRecord(update, System.currentTimeMillis());
        if (record == null) return false;
        new LocalState(context).put(autoKey(record), record);
        ChapterAutoJob.schedule(context);
        return true;
    }

    /**
     * Each record is reparsed from its string form, so callers can edit rows without touching the
     * stored objects. Rows without a url, in manual, cancelled or skipped state, or that fail to
     * parse are left out. queueKey is attached so edits can be written back.
     */
    static List<JSONObject> rows(Context context) {
        LocalState state = new LocalState(context);
        List<JSONObject> rows = new ArrayList<>();
        synchronized (LocalState.LOCK) {
            for (Map.Entry<String, JSONObject> entry : state.entries(
                    "queue:", "autoqueue:").entrySet()) {
                try {
                    JSONObject record = new JSONObject(entry.getValue().toString());
                    if (record.has("url")
                            && !Arrays.asList("manual", "cancelled", "skipped").contains(
                            record.optString("state"))) {
                        record.put("queueKey", entry.getKey());
                        rows.add(record);
                    }
                } catch (Exception ignored) {}
            }
        }
        // Auto rows usually carry only detectedAt, so they sort by that; rows with neither field
        // sort as 0 and come first.
        rows.sort(Comparator.comparingLong(row -> row.optLong("created", row.optLong("detectedAt"))));
        return rows;
    }

    /**
     * Returns the first match in queue order after canonicalising both URLs, or an empty object
     * (never null) when nothing matches.
     */
    static JSONObject row(Context context, String url) {
        String wanted = canonical(url);
        for (JSONObject row : rows(context)) {
            if (wanted.equals(canonical(row.optString("url")))) return row;
        }
        return new JSONObject();
    }

    /**
     * Only "queue:" rows count here, so automatic rows alone never start the service. A
     * RuntimeException from the foreground start is ignored and the rows stay as they are.
     */
    static void resumeVisible(Context context) {
        boolean anyActive = false;
        for (JSONObject row : new LocalState(context).all("queue:")) {
            if (active(row.optString("state"))) { anyActive = true; break; }
        }
        if (!anyActive) return;
        try {
            context.startForegroundService(new Intent(context, DownloadService.class)
                    .setAction("resume-visible"));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Drops done rows whose canonical url is absent from updates; rows that are not done are
     * always kept. An empty updates list removes every done row.
     */
    static void prune(Context context, List<JSONObject> updates) {
        Set<String> visible = new HashSet<>();
        for (JSONObject update : updates) visible.add(canonical(update.optString("url")));
        LocalState state = new LocalState(context);
        // rows takes LOCK again; Java monitors are reentrant, so the nested lock is fine and the
        // scan and removal happen as one step.
        synchronized (LocalState.LOCK) {
            Set<String> stale = new LinkedHashSet<>();
            for (JSONObject row : rows(context)) {
                if ("done".equals(row.optString("state"))
                        && !visible.contains(canonical(row.optString("url")))) {
                    stale.add(row.optString("queueKey"));
                }
            }
            state.removeAll(stale);
        }
    }

    /**
     * Matches a row by hashing its canonical url with ChapterStore.id, the same derivation saved
     * uses for the folder. Rows whose id cannot be computed are skipped.
     */
    static void deleted(Context context, String chapterId) {
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            Set<String> stale = new LinkedHashSet<>();
            for (JSONObject row : rows(context)) {
                try {
                    if ("done".equals(row.optString("state"))
                            && ChapterStore.id(canonical(row.optString("url"))).equals(chapterId)) {
                        stale.add(row.optString("queueKey"));
                    }
                } catch (Exception ignored) {}
            }
            state.removeAll(stale);
        }
    }

    /**
     * A done row is removed when its contentId equals the removed id, or when its canonical url
     * equals the removed url. An empty removed url never matches by url.
     */
    static void deletedContent(Context context, JSONObject removed) {
        if (removed == null) return;
        String contentId = removed.optString("id");
        String removedUrl = canonical(removed.optString("url"));
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            Set<String> stale = new LinkedHashSet<>();
            for (JSONObject row : rows(context)) {
                if ("done".equals(row.optString("state"))
                        && (contentId.equals(row.optString("contentId"))
                        || !removedUrl.isEmpty()
                        && removedUrl.equals(canonical(row.optString("url"))))) {
                    stale.add(row.optString("queueKey"));
                }
            }
            state.removeAll(stale);
        }
    }

    /**
     * Transitions: cancel is always allowed, pause only from active states, resume from paused,
     * error, network or retry, and retry from error or retry. For example, pause on an error row
     * returns false and leaves the row unchanged. An allowed action clears the error, resets the
     * retry counters and drops retryAt, so an old backoff does not hold the row. queueKey is
     * removed because it is a view field, not stored data.
     */
    static boolean change(JSONObject row, String action) {
        String state = row.optString("state");
        boolean allowed = action.equals("cancel")
                || action.equals("pause") && active(state)
                || action.equals("resume") && Arrays.asList("paused", "error", "network", "retry").contains(state)
                || action.equals("retry") && Arrays.asList("error", "retry").contains(state);
        if (!allowed) return false;
        try {
            row.remove("queueKey"); row.remove("retryAt");
            row.put("state", action.equals("cancel") ? "cancelled" : action.equals("pause") ? "paused" : "waiting")
                    .put("error", "").put("retry", 0).put("retries", 0)
                    .put("updatedAt", System.currentTimeMillis());
            if (action.equals("cancel")) row.put("cancelledAt", System.currentTimeMillis());
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Visible rows notify DownloadService with "queue-changed". ChapterAutoJob is scheduled for
     * automatic rows, or for resume and retry of any row.
     */
    static void wake(Context context, boolean visible, boolean automatic, String action) {
        if (visible) {
            try {
                context.startForegroundService(new Intent(context, DownloadService.class)
                        .setAction("queue-changed"));
            } catch (RuntimeException ignored) {}
        }
        if (automatic || action.equals("resume") || action.equals("retry"))
            ChapterAutoJob.schedule(context);
    }

    /**
     * An empty workId applies the action to every row; otherwise only rows with a matching workKey
     * are changed. Done rows are never changed, and all changes are written with a single batch
     * call under LOCK.
     */
    static void control(Context context, String workId, String action) {
        LocalState state = new LocalState(context);
        Map<String, JSONObject> records = new LinkedHashMap<>();
        boolean visible = false, automatic = false;
        synchronized (LocalState.LOCK) {
            for (JSONObject row : rows(context)) {
                if (!workId.isEmpty() && !workId.equals(workKey(row))) continue;
                String key = row.optString("queueKey");
                if ("done".equals(row.optString("state")) || !change(row, action)) continue;
                records.put(key, row);
                visible |= key.startsWith("queue:");
                automatic |= key.startsWith("autoqueue:");
            }
            if (!records.isEmpty()) state.batch(records);
        }
        // Only a global pause sets the shared paused flag, but resume or retry clears it even when
        // scoped to one work.
        if (action.equals("pause") && workId.isEmpty()) ChapterUpdates.prefs(context).edit().putBoolean("paused", true).apply();
        if (action.equals("resume") || action.equals("retry")) ChapterUpdates.prefs(context).edit().putBoolean("paused", false).apply();
        wake(context, visible, automatic, action);
        if (action.equals("pause") && workId.isEmpty()) ChapterAutoJob.schedule(context);
    }

    /**
     * Works like control but matches by canonical url, and it never touches the shared paused
     * flag.
     */
    static void controlUrl(Context context, String url, String action) {
        String wanted = canonical(url);
        LocalState state = new LocalState(context);
        Map<String, JSONObject> records = new LinkedHashMap<>();
        boolean visible = false, automatic = false;
        synchronized (LocalState.LOCK) {
            for (JSONObject row : rows(context)) {
                String key = row.optString("queueKey");
                if (!wanted.equals(canonical(row.optString("url")))
                        || "done".equals(row.optString("state")) || !change(row, action)) continue;
                records.put(key, row);
                visible |= key.startsWith("queue:");
                automatic |= key.startsWith("autoqueue:");
            }
            if (!records.isEmpty()) state.batch(records);
        }
        wake(context, visible, automatic, action);
    }

    /**
     * Moves a row to the front by giving it a timestamp one below the earliest created or
     * detectedAt of any row. For example, with rows at 1000 and 2000, the target gets 999. first
     * starts at the current time, and if several rows match, the last one in order is promoted.
     */
    static void promote(Context context, String url) {
        String wanted = canonical(url);
        LocalState state = new LocalState(context);
        JSONObject target = null; String targetKey = "";
        long first = System.currentTimeMillis();
        synchronized (LocalState.LOCK) {
            for (JSONObject row : rows(context)) {
                first = Math.min(first, row.optLong("created", row.optLong("detectedAt", first)));
                if (!wanted.equals(canonical(row.optString("url")))
                        || "done".equals(row.optString("state"))) continue;
                target = row; targetKey = row.optString("queueKey");
            }
            if (target != null && !targetKey.isEmpty()) {
                try {
                    target.remove("queueKey");
                    // Auto rows sort by detectedAt, so they get that field; visible rows get
                    // created.
                    target.put(targetKey.startsWith("autoqueue:")
                            ? "detectedAt" : "created", first - 1L)
                            .put("updatedAt", System.currentTimeMillis());
                    state.put(targetKey, target);
                } catch (Exception ignored) {}
            }
        }
        if (target != null) {
            // Because "promote" is neither resume nor retry, the job is scheduled only when the
            // row is automatic.
            wake(context, targetKey.startsWith("queue:"), targetKey.startsWith("autoqueue:"), "promote");
        }
    }

    /**
     * Unknown states, including waiting, fall to the default label.
     */
    static String status(String state) {
        return switch (state) {
            case "done" -> "Готово";
            case "running" -> "Скачивается";
            case "verifying" -> "Проверка";
            case "retry" -> "Повтор";
            case "paused" -> "Пауза";
            case "error" -> "Ошибка";
            case "network" -> "Ожидание сети";
            default -> "В очереди";
        };
    }

    /**
     * Checks run in order, so a message containing both "404" and "timeout" maps to the 404 label.
     * Null or empty input gives the generic message. Unmatched text longer than 90 characters is
     * cut to 87 plus an ellipsis.
     */
    static String error(String raw) {
        if (raw == null || raw.isEmpty()) return "Не удалось скачать главу";
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.contains("404")) return "Глава недоступна";
        if (lower.contains("403") || lower.contains("401")) return "Нужно проверить вход на сайте";
        if (lower.contains("429") || lower.contains("503"))
            return "Источник временно ограничил загрузку — повторим позже";
        if (lower.contains("timeout") || lower.contains("timed out")) return "Сайт не ответил вовремя";
        if (lower.contains("network") || lower.contains("host") || lower.contains("соединен"))
            return "Нет соединения";
        return raw.length() > 90 ? raw.substring(0, 87) + "…" : raw;
    }
}
