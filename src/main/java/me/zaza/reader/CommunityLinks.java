/*
 * Resolves a Telegram community link (channel or feedback) and opens it from a MainActivity, doing
 * all loading on a background thread and all UI work on the UI thread. Links come either from the
 * runtime pack, when one is present and its flag allows it, or from a remote JSON config that is
 * downloaded, validated by parse and cached in preferences. Every candidate link must pass
 * telegram before it is kept or opened. For the feedback key, the installed version is appended as
 * a Telegram start parameter.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CommunityLinks {
    static final String CONFIG = "https://raw.githubusercontent.com/example-owner/example-releases/main/community.json";
    /**
     * CACHE names the preferences entry holding the last remote JSON that passed parse; it is
     * reused when a later download fails or returns an empty body.
     */
    static final String CHANNEL = "telegramChannel", FEEDBACK = "telegramFeedback", CACHE = "communityLinksCache";
    /**
     * A single worker thread, so concurrent open calls run their network and preference work one
     * after another, never in parallel.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private CommunityLinks() {}

    static void open(MainActivity activity, String key) {
        IO.execute(() -> {
            String link = "";
            try {
                // Any exception from load, parsing or version encoding is swallowed below and
                // leaves the link empty, which the UI step reports as not yet published.
                link = load(activity).optString(key, "").trim();
                if (telegram(link)) {
                    if (FEEDBACK.equals(key)) link = withFeedbackVersion(activity, link);
                } else {
                    link = "";
                }
            } catch (Exception ignored) { }
            final String finalLink = link;
            activity.runOnUiThread(() -> {
                // The activity can be destroyed while the network call runs, so UI work is skipped
                // in that case.
                if (activity.isDestroyed()) return;
                if (finalLink.isEmpty()) {
                    activity.toast("Ссылка Telegram пока не опубликована");
                } else {
                    try {
                        SkazkaWebSurface.openHttps(activity, finalLink);
                    } catch (RuntimeException ex) {
                        activity.toast("Не удалось открыть Telegram");
                    }
                }
            });
        });
    }

    /**
     * Appends the installed version to the link as a URL-safe Base64 Telegram "start" parameter.
     */
    static String withFeedbackVersion(Context context, String link) {
        String version = InstalledVersion.name(context).trim();
        // A blank version or the unavailable-version text returns the link unchanged, so no start
        // parameter is added.
        if (version.isEmpty() || "версия недоступна".equals(version)) return link;
        // The 36-character cap bounds the parameter: 36 ASCII characters are 36 bytes and encode
        // to 48 Base64 characters without padding. For example, 1.2.3 is 5 bytes, or 40 bits, and
        // becomes 7 characters.
        if (version.length() > 36) version = version.substring(0, 36);
        String encoded = Base64.encodeToString(version.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (encoded.isEmpty()) return link;
        return Uri.parse(link).buildUpon().appendQueryParameter("start", "v_" + encoded).build().toString();
    }

    static JSONObject load(Context context) throws Exception {
        RuntimePack pack = RuntimePackManager.get(context);
        // A present pack with the flag on (the flag defaults to true) wins outright: only values
        // passing telegram are kept, and the remote config is never consulted, even when both
        // links come out empty.
        if (pack != null && pack.feature("signedCommunityLinks", true)) {
            JSONObject links = new JSONObject().put("schema", 1);
            for (String key : new String[]{CHANNEL, FEEDBACK}) {
                String value = pack.communityLink(key);
                if (!value.isEmpty() && telegram(value)) links.put(key, value);
            }
            return links;
        }
        return loadLegacy(context);
    }

    static JSONObject loadLegacy(Context context) throws Exception {
        String json = "";
        try {
            // Download errors are ignored so the cache can serve, but a fresh body that fails
            // parse throws and does not fall back to the cache.
            json = download();
        } catch (Exception ignored) { }
        if (!json.isEmpty()) {
            JSONObject parsed = parse(json);
            // Only bodies that pass parse overwrite the cache, so the cache always holds a schema
            // 1 document.
            AppSettings.prefs(context).edit().putString(CACHE, parsed.toString()).apply();
            return parsed;
        }
        String cached = AppSettings.prefs(context).getString(CACHE, "");
        if (!cached.isEmpty()) return parse(cached);
        // With neither a body nor a cache, this schema-only object makes every key read as empty,
        // which open reports as an unpublished link.
        return new JSONObject().put("schema", 1);
    }

    static JSONObject parse(String json) throws Exception {
        JSONObject parsed = new JSONObject(json);
        // optInt yields 0 for a missing schema, so such a document is rejected.
        if (parsed.optInt("schema") != 1) throw new IOException("unsupported community links schema");
        for (String key : new String[]{CHANNEL, FEEDBACK}) {
            String link = parsed.optString(key, "").trim();
            // Empty links are allowed, but a single non-empty link failing telegram rejects the
            // whole document.
            if (!link.isEmpty() && !telegram(link)) throw new IOException("invalid telegram link");
        }
        return parsed;
    }
    static boolean telegram(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null) return false;
            String host = uri.getHost();
            if (host == null || (!host.equalsIgnoreCase("t.me") && !host.equalsIgnoreCase("telegram.me"))) return false;
            String path = uri.getRawPath();
            return path != null && path.length() > 1 && !path.contains("/../");
        } catch (Exception ignored) { return false; }
    }
    static String download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONFIG).openConnection();
        try {
            // Six seconds to connect and eight to read keep the single IO thread from blocking
            // indefinitely.
            connection.setConnectTimeout(6000); connection.setReadTimeout(8000); connection.setRequestMethod("GET"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Skazka-Hub-Android");
            int code = connection.getResponseCode(); if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read; while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so bodies may be at most 8192 bytes; a
                    // read that would bring the total to 8193 aborts with an exception.
                    if (output.size() + read > 8192) throw new IOException("community links too large"); output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally { connection.disconnect(); }
    }
}
