/*
 * Sends JSON POST requests with a bearer token to the bookmark endpoint of the active source,
 * parses the JSON reply, and serves as the transport for SyncTransaction. post builds each request
 * from SourceRuntime.current(): the base URL plus a checked method name, the timeouts and the
 * origin headers. It then reads the reply into memory under a size cap. read asks for one
 * element's list entry and picks the matching item, while save posts its body unchanged.
 */
package me.zaza.reader;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bearer client for the site bookmark API. */
final class BookmarkApi implements SyncTransaction.Transport {
    /**
     * Per-thread counters. Index 0 counts post calls and index 1 sums their elapsed milliseconds.
     * Each thread starts with its own zeroed pair, so the totals are seen only by the calling
     * thread.
     */
    static final ThreadLocal<long[]> metrics = ThreadLocal.withInitial(() -> new long[2]);
    final String token, agent;
    BookmarkApi(String token, String agent) {
        this.token = token; this.agent = agent;
    }
    JSONObject post(String method, JSONObject body) throws Exception {
        // No request is made unless the active source supports both bookmark and progress sync.
        if (!SourceRuntime.supports(SourceCapability.BOOKMARK_SYNC)
                || !SourceRuntime.supports(SourceCapability.PROGRESS_SYNC)) {
            throw new IOException("Источник не поддерживает синхронизацию закладок/прогресса");
        }
        // The method name becomes a URL path segment, so it must be 1 to 48 letters, digits,
        // underscores or hyphens. For example, "getAllList" passes and "a/b" is rejected.
        if (!method.matches("[A-Za-z0-9_-]{1,48}")) throw new IllegalArgumentException("Некорректный метод bookmark API");
        SourceManifest source = SourceRuntime.current();
        // The call is counted before the interrupt check, so a call interrupted here is counted
        // but adds no time.
        long start = SystemClock.elapsedRealtime(); metrics.get()[0]++;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        HttpURLConnection c = (HttpURLConnection) new URL(source.bookmarkApiBase + "/" + method).openConnection();
        // Redirects are not followed, so a 3xx reply reaches the status check and is thrown as
        // Failure.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(source.connectTimeoutMs);
        // The read timeout is the source value, capped at 60 seconds.
        c.setReadTimeout(Math.min(60000, source.readTimeoutMs)); c.setRequestMethod("POST");
        c.setDoOutput(true); c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("User-Agent", agent);
        c.setRequestProperty("Origin", source.canonicalBase); c.setRequestProperty("Referer", source.canonicalBase + "/");
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Any status other than 200 is thrown as Failure with its code, and that includes
            // other 2xx codes.
            int code = c.getResponseCode(); if (code != HttpURLConnection.HTTP_OK) throw new Failure(code);
            // The body cap is the smaller of 4 MiB and the source's documentMaxBytes.
            int limit = Math.min(4 * 1024 * 1024, source.documentMaxBytes);
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int n;
                while ((n = in.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // A chunk is kept only while the running total stays within the cap. With a
                    // cap of 4194304 and 4190000 bytes buffered, an 8192-byte chunk would reach
                    // 4198192, so the read aborts.
                    if (out.size() + n <= limit) out.write(chunk, 0, n);
                    else throw new IOException("Ответ сервера слишком большой");
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // Runs on both success and failure: it adds the elapsed time and releases the
            // connection.
            metrics.get()[1] += SystemClock.elapsedRealtime() - start; c.disconnect();
        }
    }
    /**
     * Requests the list for just this element, without settings. Returns the first item whose
     * element.elementId matches the target on externalId, siteId and type as strings, or null if
     * none matches.
     */
    @Override public JSONObject read(JSONObject target) throws Exception {
        JSONArray ids = new JSONArray().put(target);
        JSONArray list = post("getAllList", new JSONObject().put("elementIds", ids).put("includeSettings", false)).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // Items without an element object get a null id and are skipped.
            JSONObject item = list.getJSONObject(i), id = item.optJSONObject("element") == null ? null :
                item.getJSONObject("element").optJSONObject("elementId");
            if (id != null && id.optString("externalId").equals(target.optString("externalId"))
                    && id.optString("siteId").equals(target.optString("siteId"))
                    && id.optString("type").equals(target.optString("type"))) return item;
        }
        return null;
    }
    @Override public void save(JSONObject body) throws Exception {
        post("save", body);
    }
    /**
     * Keeps the non-200 HTTP code in status alongside the message.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int code) { super("Сервис закладок: HTTP " + code); status = code; }
    }
}
