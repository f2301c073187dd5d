/*
 * Collects app telemetry events, queues them as JSON in app preferences and delivers them over
 * HTTPS on a single background thread. Each entry point builds an event envelope, checks the usage
 * or error opt-in flag and enqueues the event tagged with that kind. Non-urgent enqueues then
 * trigger flush, which posts a snapshot of the queue in order and merges the outcome with anything
 * queued meanwhile. post tries a primary endpoint and then two fallbacks, the last one gated by
 * GroupleBackendPolicy. LOCK guards every queue read-modify-write, and FLUSHING allows at most one
 * flush to be pending or running.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupleReporter {
    static final String PRIMARY_ENDPOINT = "https://events-primary.example/api/client-events";
    static final String CLOUDFLARE_ENDPOINT =
            "https://events-fallback.example/api/client-events";
    static final String VERCEL_ENDPOINT =
            "https://events-backup.example/api/client-events";
    static final String APP_ID = "skazka-hub";
    static final String QUEUE = "grouplePendingEvents";
    static final String STATS = "groupleUsageStats";
    static final String ERRORS = "groupleAutoErrors";

    /**
     * Serializes queue reads and writes between callers and the flush worker. Network calls are
     * always made outside it.
     */
    static final Object LOCK = new Object();
    /**
     * A single worker thread, so flushes and manual tests run one after another and never in
     * parallel.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set while a flush is queued or running. Any other flush request during that time returns at
     * once.
     */
    static final AtomicBoolean FLUSHING = new AtomicBoolean(false);
    static volatile boolean installed = false;

    private GroupleReporter() {}

    /**
     * The volatile flag is checked twice, so the handler is installed once even when several
     * threads call this. The handler records the crash and then passes it to any previous handler,
     * so normal crash handling still runs.
     */
    static void install(Context context) {
        if (installed) return;
        synchronized (GroupleReporter.class) {
            if (installed) return;
            Context app = context.getApplicationContext();
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    // immediate commits the write synchronously and skips flush, because the
                    // process is about to end and a background post would not finish.
                    if (enabled(app, ERRORS)) enqueue(app, event(app, "app.error.uncaught", "critical",
                            errorData(throwable, "uncaught")), "error", true);
                } catch (Exception ignored) {}
                if (previous != null) previous.uncaughtException(thread, throwable);
            });
            installed = true;
        }
    }

    static void onAppStart(Context context) {
        install(context);
        JSONObject data = new JSONObject();
        try {
            data.put("androidSdk", Build.VERSION.SDK_INT)
                    .put("foreground", true)
                    .put("reportVersion", 2);
        } catch (Exception ignored) {}
        usage(context, "app.started", data);
        flush(context);
    }

    static void usage(Context context, String type, JSONObject data) {
        if (!enabled(context, STATS)) return;
        enqueue(context, event(context, type, "info", data), "usage", false);
    }

    static void error(Context context, String type, Throwable throwable, String operation) {
        if (!enabled(context, ERRORS)) return;
        enqueue(context, event(context, type, "error", errorData(throwable, operation)), "error", false);
    }

    static void sourceEvent(Context context, String sourceId, String type, String severity,
                            JSONObject data) {
        if (!enabled(context, STATS)) return;
        enqueue(context, event(context, sourceId, type, severity, data), "usage", false);
    }

    static void webViewRenderer(Context context, boolean crashed) {
        if (!enabled(context, ERRORS)) return;
        JSONObject data = new JSONObject();
        try {
            data.put("reason", crashed ? "renderer_crash" : "renderer_killed")
                    .put("operation", "webview")
                    .put("androidSdk", Build.VERSION.SDK_INT)
                    .put("reportVersion", 2);
        } catch (Exception ignored) {}
        enqueue(context, event(context, "app.error.webview_renderer",
                crashed ? "error" : "warning", data), "error", false);
    }

    /**
     * Turning a kind off drops its queued events. Any preference other than STATS is treated as
     * the error kind. Turning a kind on flushes what remains in the queue.
     */
    static void preference(Context context, String preference, boolean enabled) {
        if (!enabled) clearKind(context, preference.equals(STATS) ? "usage" : "error");
        else flush(context);
    }

    /**
     * Posts a diagnostic event directly on the worker, bypassing the queue and the opt-in flags.
     * The result is shown as a toast on the UI thread.
     */
    static void manualTest(MainActivity activity) {
        JSONObject data = new JSONObject();
        try {
            data.put("androidSdk", Build.VERSION.SDK_INT)
                    .put("result", "manual_test")
                    .put("reportVersion", 2);
        } catch (Exception ignored) {}
        JSONObject event = event(activity, "diagnostic.test", "info", data);
        IO.execute(() -> {
            String eventId = "";
            boolean success;
            try {
                eventId = post(activity, event);
                success = !eventId.isEmpty();
            } catch (Exception error) {
                success = false;
            }
            // Effectively final copies of eventId and success, which are reassigned above and so
            // cannot be captured by the lambda.
            String deliveryResult = eventId;
            boolean deliverySuccess = success;
            activity.runOnUiThread(() -> activity.toast(deliverySuccess
                    ? "Диагностика отправлена: " + deliveryResult
                    : "Основной канал диагностики временно недоступен"));
        });
    }

    /**
     * Both opt-in flags default to off, so nothing is queued until the user enables a kind.
     */
    static boolean enabled(Context context, String preference) {
        return AppSettings.prefs(context).getBoolean(preference, false);
    }

    static JSONObject event(Context context, String type, String severity, JSONObject data) {
        return event(context, "", type, severity, data);
    }

    /**
     * Every envelope gets a new client id, an ISO-8601 UTC timestamp and the app version. A null
     * data becomes an empty object. A blank sourceId is left out; any other sourceId is trimmed
     * and cut to 80 characters.
     */
    static JSONObject event(Context context, String sourceId, String type, String severity,
                            JSONObject data) {
        JSONObject event = new JSONObject();
        try {
            event.put("clientEventId", "APP-" + UUID.randomUUID())
                    .put("timestamp", new Date().toInstant().toString())
                    .put("appId", APP_ID)
                    .put("appVersion", InstalledVersion.name(context))
                    .put("type", type)
                    .put("severity", severity)
                    .put("data", data == null ? new JSONObject() : data);
            if (sourceId != null && !sourceId.trim().isEmpty())
                event.put("sourceId", clip(sourceId.trim(), 80));
        } catch (Exception ignored) {}
        return event;
    }

    static JSONObject errorData(Throwable throwable, String operation) {
        JSONObject data = new JSONObject();
        try {
            data.put("operation", operation == null ? "unknown" : clip(operation, 80));
            data.put("androidSdk", Build.VERSION.SDK_INT).put("reportVersion", 2);
            if (throwable != null) {
                data.put("errorClass", clip(throwable.getClass().getName(), 160));
                String stack = appStack(throwable);
                if (!stack.isEmpty()) data.put("stack", stack);
            }
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Keeps at most eight frames, taken only from classes under me.zaza.reader. With ten such
     * frames, the ninth finds frames++ >= 8 and the loop stops. Frames are joined as
     * class.method:line, one per line, and the result is cut to 1200 characters.
     */
    static String appStack(Throwable throwable) {
        StringBuilder value = new StringBuilder();
        int frames = 0;
        for (StackTraceElement element : throwable.getStackTrace()) {
            if (!element.getClassName().startsWith("me.zaza.reader.")) continue;
            if (frames++ >= 8) break;
            if (value.length() > 0) value.append('\n');
            value.append(element.getClassName()).append('.').append(element.getMethodName())
                    .append(':').append(element.getLineNumber());
        }
        return clip(value.toString(), 1200);
    }

    static String clip(String value, int maximum) {
        if (value == null) return "";
        return value.length() > maximum ? value.substring(0, maximum) : value;
    }

    /**
     * Appends the item through TelemetryQueuePolicy while holding LOCK. With immediate, the write
     * is committed synchronously and no flush follows. Otherwise the write is applied
     * asynchronously, and a flush is requested after the lock is released.
     */
    static void enqueue(Context context, JSONObject event, String kind, boolean immediate) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            JSONArray queue = readQueue(app);
            JSONObject item = new JSONObject();
            try { item.put("kind", kind).put("event", event); } catch (Exception ignored) {}
            queue = TelemetryQueuePolicy.append(queue, item);
            SharedPreferences.Editor editor = AppSettings.prefs(app).edit()
                    .putString(QUEUE, queue.toString());
            if (immediate) editor.commit();
            else editor.apply();
        }
        if (!immediate) flush(app);
    }

    /**
     * A missing value reads as an empty array, and unparseable JSON also yields an empty array.
     */
    static JSONArray readQueue(Context context) {
        try {
            return new JSONArray(AppSettings.prefs(context).getString(QUEUE, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static String queuedEventId(JSONObject queued) {
        return TelemetryQueuePolicy.queuedEventId(queued);
    }

    static Set<String> queuedEventIds(JSONArray queue) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            String id = queuedEventId(queue.optJSONObject(i));
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    /**
     * Kinds other than usage and error always count as enabled.
     */
    static boolean kindEnabled(Context context, String kind) {
        return (!"usage".equals(kind) || enabled(context, STATS))
                && (!"error".equals(kind) || enabled(context, ERRORS));
    }

    /**
     * Runs the merge policy with an empty current queue, no snapshot ids and both kinds enabled.
     */
    static JSONArray trimQueue(JSONArray queue) {
        return TelemetryQueuePolicy.mergeAfterFlush(queue, new JSONArray(), new HashSet<>(),
                true, true);
    }

    /**
     * Rewrites the queue without items of the given kind. Null entries are dropped as well.
     */
    static void clearKind(Context context, String kind) {
        synchronized (LOCK) {
            JSONArray oldQueue = readQueue(context), kept = new JSONArray();
            for (int i = 0; i < oldQueue.length(); i++) {
                JSONObject item = oldQueue.optJSONObject(i);
                if (item != null && !kind.equals(item.optString("kind"))) kept.put(item);
            }
            AppSettings.prefs(context).edit().putString(QUEUE, kept.toString()).apply();
        }
    }

    /**
     * compareAndSet lets only one flush be queued or running. Later calls return at once; the
     * repeat check at the end picks up their events.
     */
    static void flush(Context context) {
        Context app = context.getApplicationContext();
        if (!FLUSHING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            boolean repeat = false;
            try {
                JSONArray snapshot;
                Set<String> snapshotIds;
                synchronized (LOCK) {
                    // Takes the snapshot under the lock but posts without holding it, so enqueue
                    // is not blocked by network calls.
                    snapshot = readQueue(app); snapshotIds = queuedEventIds(snapshot);
                }
                JSONArray confirmed = new JSONArray();
                boolean stopped = false;
                for (int i = 0; i < snapshot.length(); i++) {
                    JSONObject item = snapshot.optJSONObject(i);
                    // Items of a disabled kind, and items without an event, are neither sent nor
                    // added to confirmed.
                    if (item == null || !kindEnabled(app, item.optString("kind"))) continue;
                    // After the first retryable failure, the remaining items are kept unsent,
                    // which keeps their order for the next flush.
                    if (stopped) {
                        confirmed.put(item);
                        continue;
                    }
                    JSONObject event = item.optJSONObject("event");
                    if (event == null) continue;
                    try {
                        post(app, event);
                    } catch (PermanentFailure ignored) {
                        // Событие, отклонённое сервером окончательно, удаляется из очереди.
                    } catch (Exception ignored) {
                        // Any failure other than PermanentFailure keeps the item for retry and
                        // stops further posting in this pass.
                        confirmed.put(item);
                        stopped = true;
                    }
                }
                synchronized (LOCK) {
                    JSONArray current = readQueue(app);
                    boolean appended = false;
                    // An item counts as newly enqueued when it has no id or its id is not in the
                    // snapshot. If any such enabled item exists and nothing failed, another flush
                    // runs afterwards.
                    for (int i = 0; i < current.length(); i++) {
                        JSONObject item = current.optJSONObject(i);
                        if (item == null) continue;
                        String eventId = queuedEventId(item);
                        if ((eventId.isEmpty() || !snapshotIds.contains(eventId))
                                && kindEnabled(app, item.optString("kind"))) appended = true;
                    }
                    // Combines the retained items with the current queue. The snapshot ids tell
                    // the policy which current items were handled in this pass, and both opt-in
                    // flags are read again here.
                    JSONArray merged = TelemetryQueuePolicy.mergeAfterFlush(
                            confirmed, current, snapshotIds,
                            enabled(app, STATS), enabled(app, ERRORS));
                    AppSettings.prefs(app).edit().putString(QUEUE, merged.toString()).apply();
                    repeat = appended && !stopped;
                }
            } finally {
                // Cleared before the repeat call so that the new flush can win compareAndSet.
                FLUSHING.set(false);
            }
            if (repeat) flush(app);
        });
    }

    /**
     * Tries PRIMARY_ENDPOINT, then CLOUDFLARE_ENDPOINT, then VERCEL_ENDPOINT. A PermanentFailure
     * from any endpoint is rethrown at once and the next one is not tried. The last endpoint is
     * used only when GroupleBackendPolicy.mayUseVercel allows it, and its outcome is reported back
     * to that policy, with the status code and Retry-After header on HTTP failures. When all of
     * them fail, one IOException carries every earlier failure as suppressed.
     */
    static String post(Context context, JSONObject event) throws IOException {
        try {
            return postEndpoint(PRIMARY_ENDPOINT, event);
        } catch (PermanentFailure failure) {
            throw failure;
        } catch (IOException primaryFailure) {
            // Резервные каналы: сначала Cloudflare, затем Vercel, если политика это разрешает.
            try {
                return postEndpoint(CLOUDFLARE_ENDPOINT, event);
            } catch (PermanentFailure failure) {
                throw failure;
            } catch (IOException primaryAndCloudflareFailure) {
                if (!GroupleBackendPolicy.mayUseVercel(context)) {
                    IOException combined = new IOException("grouple_hostkey_and_cloudflare_unavailable_vercel_disabled");
                    combined.addSuppressed(primaryFailure);
                    combined.addSuppressed(primaryAndCloudflareFailure);
                    throw combined;
                }
                try {
                    String eventId = postEndpoint(VERCEL_ENDPOINT, event);
                    GroupleBackendPolicy.markVercelSuccess(context);
                    return eventId;
                } catch (PermanentFailure failure) {
                    throw failure;
                } catch (HttpFailure failure) {
                    GroupleBackendPolicy.markVercelHttpFailure(context, failure.code, failure.retryAfter);
                    IOException combined = new IOException("grouple_all_backends_unavailable");
                    combined.addSuppressed(primaryFailure);
                    combined.addSuppressed(primaryAndCloudflareFailure);
                    combined.addSuppressed(failure);
                    throw combined;
                } catch (IOException failure) {
                    GroupleBackendPolicy.markVercelTransportFailure(context);
                    IOException combined = new IOException("grouple_all_backends_unavailable");
                    combined.addSuppressed(primaryFailure);
                    combined.addSuppressed(primaryAndCloudflareFailure);
                    combined.addSuppressed(failure);
                    throw combined;
                }
            }
        }
    }

    /**
     * Sends the event as a fixed-length UTF-8 JSON body, with an 8 s connect timeout and a 12 s
     * read timeout. Only a 2xx status counts as success. A 400, 413 or 422 throws
     * PermanentFailure, and any other status, including 3xx, throws HttpFailure. The result is the
     * response's eventId, or "accepted" when that field is missing or the body is not JSON.
     */
    static String postEndpoint(String endpoint, JSONObject event) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Grouple-Client", APP_ID);
            byte[] body = event.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            // Status codes of 400 and above carry their body on the error stream, which may be
            // null.
            InputStream input = code >= 200 && code < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            String response = input == null ? "" : readLimited(input, 8192);
            if (code < 200 || code >= 300) {
                if (code == 400 || code == 413 || code == 422)
                    throw new PermanentFailure("HTTP " + code);
                throw new HttpFailure(code, connection.getHeaderField("Retry-After"));
            }
            try { return new JSONObject(response).optString("eventId", "accepted"); }
            catch (Exception ignored) { return "accepted"; }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the stream when done. Reading stops at the end of the stream, or before a chunk that
     * would push the total past maximum. With maximum 8192 and 2048-byte chunks, at most 8192
     * bytes are kept.
     */
    static String readLimited(InputStream input, int maximum) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = input.read(chunk)) != -1 && output.size() + read <= maximum)
                output.write(chunk, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Marks a rejection that retrying would not change. flush drops such an event instead of
     * keeping it in the queue.
     */
    static final class PermanentFailure extends IOException {
        PermanentFailure(String message) { super(message); }
    }

    /**
     * Carries the status code and the raw Retry-After header, so post can pass them to the backend
     * policy.
     */
    static final class HttpFailure extends IOException {
        final int code;
        final String retryAfter;
        HttpFailure(int code, String retryAfter) {
            super("HTTP " + code);
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }
}
