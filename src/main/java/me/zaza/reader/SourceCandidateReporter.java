/*
 * Collects new addresses of the zazaza source and reports them to Grouple as candidates. submit
 * takes an address typed in Settings, checks on a background thread that https://<host>/ answers
 * 200, adds it to the registry's local hosts and answers on the main thread. observe takes a host
 * seen in an unknown redirect. Both queue the candidate in private preferences; flush posts the
 * queue and keeps what could not be sent, and SourceRegistryJob retries it.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceCandidateReporter {
    interface Callback {
        void done(boolean ok, String message);
    }

    private static final String ENDPOINT = "https://observations.example/v1/source-candidates";
    private static final String PREFS = "source-candidates-v1";
    private static final String PENDING = "pending";
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private SourceCandidateReporter() {}

    /**
     * The callback is always posted to the main thread, even when the address is refused before
     * any network work, so it never runs inline on the caller's thread.
     */
    static void submit(Context context, String input, Callback callback) {
        Context app = context.getApplicationContext();
        String host = host(input);
        if (host.isEmpty()) {
            answer(callback, false, "Нужен адрес https://домен без порта, IP-адреса и локальных имён");
            return;
        }
        // IO is a single thread, so submitted checks run one after another in submission order and
        // never overlap.
        IO.execute(() -> {
            if (!answers(host)) {
                answer(callback, false, "Адрес " + host + " не отвечает как источник");
                return;
            }
            // The host joins the local registry before it is queued, and the callback goes out
            // before flush, so the user gets an answer without waiting on the report post.
            SourceRegistry.addLocalVerified(app, host);
            queue(app, host, "manual");
            answer(callback, true, "Адрес " + host + " проверен и добавлен");
            if (!flush(app)) SourceRegistryJob.schedule(app, true);
        });
    }

    static void observe(Context context, String url) {
        // No network call is made here; the candidate only joins the queue with origin "redirect",
        // and sending is left to the scheduled job.
        queue(context.getApplicationContext(), SourceRegistry.host(url), "redirect");
        SourceRegistryJob.schedule(context, true);
    }

    /** True when nothing is left to send. */
    static boolean flush(Context context) {
        Context app = context.getApplicationContext();
        // Posts run outside the lock, one item at a time; an item whose post throws for any reason
        // stays queued and is retried later with the same candidate_id.
        JSONArray pending = pending(app);
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            if (item == null) continue;
            try {
                post(new JSONObject()
                        .put("candidate_id", item.optString("candidate_id"))
                        .put("installation_hash", SourceClientIdentity.hash(app))
                        .put("source_id", SourceRegistry.ZAZA)
                        .put("host", item.optString("host"))
                        .put("origin", item.optString("origin"))
                        .put("client_timestamp", item.optString("client_timestamp")));
                sent.add(item.optString("candidate_id"));
            } catch (Exception ignored) {}
        }
        // Candidates queued while sending stay, since only sent ids are removed.
        synchronized (SourceCandidateReporter.class) {
            // The queue is read again under the lock because queue may have added items during the
            // posts; left keeps those plus every unsent item.
            JSONArray current = pending(app), left = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item != null && !sent.contains(item.optString("candidate_id"))) left.put(item);
            }
            // apply writes to disk in the background, but later reads in this process already see
            // the new queue.
            prefs(app).edit().putString(PENDING, left.toString()).apply();
            return left.length() == 0;
        }
    }

    /** The lowercased host of an https address (scheme optional), or "" when it is refused. */
    private static String host(String input) {
        String value = input == null ? "" : input.trim();
        if (!value.contains("://")) value = "https://" + value;
        String host = SourceRegistry.host(value);
        return SourceRegistry.safeHost(host) ? host : "";
    }

    private static boolean answers(String host) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/").openConnection();
            try {
                // Redirects are not followed, so a host that answers 301 or 302 fails the check
                // instead of being judged by where it points.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(SourceRuntime.current().connectTimeoutMs);
                connection.setReadTimeout(SourceRuntime.current().readTimeoutMs);
                // Only exactly 200 passes; 204, 3xx and every error status count as not answering.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Timeouts, TLS and DNS failures all read as a host that does not answer.
            return false;
        }
    }

    /**
     * Synchronized on the class, the same monitor flush takes while rewriting, so a queued item
     * can't be lost between flush's read and its write.
     */
    private static synchronized void queue(Context app, String host, String origin) {
        JSONArray pending = pending(app);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            // Duplicates are matched on host and origin together, so one host seen both manually
            // and by redirect is queued twice.
            if (item != null && host.equals(item.optString("host")) && origin.equals(item.optString("origin"))) return;
        }
        try {
            pending.put(new JSONObject()
                    .put("candidate_id", "CAND-" + UUID.randomUUID())
                    .put("host", host)
                    .put("origin", origin)
                    .put("client_timestamp", Instant.now().toString()));
        } catch (Exception ignored) {}
        prefs(app).edit().putString(PENDING, pending.toString()).apply();
    }

    private static JSONArray pending(Context app) {
        try {
            // Stored text that does not parse reads as an empty queue, and the next write replaces
            // it.
            return new JSONArray(prefs(app).getString(PENDING, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void answer(Callback callback, boolean ok, String message) {
        new Handler(Looper.getMainLooper()).post(() -> callback.done(ok, message));
    }

    private static void post(JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(5_000);
            // These timeouts are fixed here and do not follow the SourceRuntime limits used for
            // the host check.
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx throws, which flush treats as not sent.
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
        } finally {
            connection.disconnect();
        }
    }
}
