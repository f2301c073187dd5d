/*
 * Reports whether a source host was reachable to a remote observations endpoint, at most once an
 * hour per host and result. submit filters the host, normalizes the result, checks and records a
 * timestamp in private SharedPreferences, then queues the upload on one background thread; post
 * does the JSON POST. The timestamp is written before sending, and a failed send rewrites it to an
 * earlier time so the pair can be reported again sooner.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SourceObservationReporter {
    private static final String PREFS =
        "source-observation-throttle-v1";
    private static final String
        CLOUDFLARE =
            "https://observations.example/v1/observations";
    /**
     * One hour: a host and result pair is sent at most once within this window.
     */
    private static final long MIN_INTERVAL = 60L * 60_000L;
    /**
     * A single worker runs reports one at a time in submission order, off the caller's thread.
     */
    private static final ExecutorService IO =
        Executors.newSingleThreadExecutor();

    private SourceObservationReporter() {}

    static void submit(
        Context context,
        String host,
        boolean success,
        String effectReason,
        long latencyMs
    ) {
        // Hosts the registry rejects are never reported.
        if (!SourceRegistry.safeHost(host)) {
            return;
        }
        // The application context is kept because the queued task outlives this call.
        Context app = context.getApplicationContext();
        String result = success
            ? "ok"
            : sanitize(effectReason);
        // Throttling is per host and result, so an ok and a timeout for the same host are limited
        // separately.
        String key = host + ":" + result;
        long now = System.currentTimeMillis();
        long previous = app.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        ).getLong(key, 0L);
        if (
            previous > 0 && now - previous < MIN_INTERVAL
        ) {
            return;
        }
        // Stored before queuing, so further submits within the hour return early even while this
        // upload is pending.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, now)
            .apply();
        // On failure the entry is set to 50 minutes ago, so against the one-hour window the pair
        // can be sent again after about 10 minutes.
        IO.execute(() -> {
            try {
                // Besides host and result, the body carries a random observation id, the
                // installation hash, the app version and latency clamped to 0..60000 ms.
                post(
                    CLOUDFLARE,
                    new JSONObject()
                        .put(
                            "observation_id",
                            "OBS-" + UUID.randomUUID()
                        )
                        .put(
                            "installation_hash",
                            SourceClientIdentity.hash(app)
                        )
                        .put("source_id", "zazaza")
                        .put("host", host)
                        .put("reachable", success)
                        .put("result", result)
                        .put(
                            "latency_ms",
                            Math.max(
                                0L,
                                Math.min(60_000L, latencyMs)
                            )
                        )
                        .put(
                            "app_version",
                            InstalledVersion.name(app)
                        )
                        .put(
                            "client_timestamp",
                            Instant.now().toString()
                        )
                );
            } catch (Exception ignored) {
                // Back-date the throttle entry so a failed report may be retried sooner.
                app.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
                )
                    .edit()
                    .putLong(
                        key,
                        System.currentTimeMillis() -
                            50L * 60_000L
                    )
                    .apply();
            }
        });
    }

    /**
     * Reasons are trimmed, lower-cased and kept only if 1 to 32 letters or underscores, e.g. "
     * Timeout " becomes timeout and http-error becomes unknown.
     */
    private static String sanitize(String value) {
        return value == null
            ? "unknown"
            : value.trim()
                .toLowerCase(Locale.ROOT)
                .matches("[a-z_]{1,32}")
                ? value.trim().toLowerCase(Locale.ROOT)
                : "unknown";
    }

    private static void post(String url, JSONObject body)
        throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                "Content-Type",
                "application/json; charset=utf-8"
            );
            byte[] bytes = body.toString().getBytes(
                StandardCharsets.UTF_8
            );
            // Bodies over 4096 bytes are dropped without an exception, so the throttle entry keeps
            // its full hour.
            if (bytes.length > 4096) {
                return;
            }
            // Fixed-length mode sends the known byte count rather than chunking.
            connection.setFixedLengthStreamingMode(
                bytes.length
            );
            try (OutputStream stream =
                connection.getOutputStream()) {
                stream.write(bytes);
            }
            int status = connection.getResponseCode();
            // Non-2xx replies throw so that submit's catch back-dates the throttle entry.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
