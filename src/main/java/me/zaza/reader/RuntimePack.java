/*
 * Validates a downloaded runtime pack and exposes its settings through read-only accessors. parse
 * is the only path that calls the private constructor. It checks size, format, schema, revision,
 * channel, app-version compatibility, refresh intervals, HTTPS endpoints, optional community links
 * and the zazaza source before building an instance. Every accessor reads the validated raw
 * object, so anything they return has already passed those checks. Accessors that return JSON
 * build new objects, so callers cannot change the stored document.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuntimePack {
    static final int SCHEMA = 1;
    /**
     * Cap on the JSON text that parse accepts, 262144 bytes, checked before decoding so an
     * oversized body is never turned into a string.
     */
    static final int MAX_BYTES = 256 * 1024;
    static final String FORMAT = "grouple-runtime-pack";

    /**
     * The whole validated document; the accessors derive their answers from it rather than from
     * separate fields.
     */
    final JSONObject raw;
    final int revision;
    final String channel;

    private RuntimePack(JSONObject raw, int revision, String channel) {
        this.raw = raw;
        this.revision = revision;
        this.channel = channel;
    }

    /**
     * Checks run in document order and the first failure throws an IOException. An appVersionCode
     * of zero or below skips both version-range checks, so a caller that cannot tell its version
     * still gets a pack.
     */
    static RuntimePack parse(byte[] body, long appVersionCode) throws IOException {
        if (body == null || body.length == 0 || body.length > MAX_BYTES) {
            throw new IOException("Некорректный размер Runtime Pack");
        }
        final JSONObject value;
        try {
            value = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IOException("Runtime Pack повреждён", error);
        }
        if (!FORMAT.equals(value.optString("format"))) {
            throw new IOException("Неизвестный формат Runtime Pack");
        }
        if (value.optInt("schema", -1) != SCHEMA) {
            throw new IOException("Неподдерживаемая схема Runtime Pack: " + value.optInt("schema", -1));
        }
        final int revision = value.optInt("revision", -1);
        if (revision < 1) {
            throw new IOException("Некорректная ревизия Runtime Pack");
        }
        // A missing channel defaults to "stable"; after trimming it must be 1 to 32 characters, so
        // an all-space value fails.
        final String channel = value.optString("channel", "stable").trim();
        if (channel.isEmpty() || channel.length() > 32) {
            throw new IOException("Некорректный канал Runtime Pack");
        }
        final JSONObject compatibility = value.optJSONObject("compatibility");
        if (compatibility == null) {
            throw new IOException("В Runtime Pack отсутствует compatibility");
        }
        // A missing minimum defaults to 1 and a missing or zero maximum means no upper bound. For
        // example, min 5 and max 0 reject an app at version 3 but accept version 10.
        final long min = compatibility.optLong("minAppVersionCode", 1L);
        final long max = compatibility.optLong("maxAppVersionCode", 0L);
        // A negative maximum, or a positive maximum below the minimum such as min 5 with max 4,
        // can never match any app version, so it is rejected outright.
        if (min < 1L || max < 0L || max > 0L && max < min) {
            throw new IOException("Некорректная совместимость Runtime Pack");
        }
        if (appVersionCode > 0L && appVersionCode < min) {
            throw new IOException("Runtime Pack требует более новую версию приложения");
        }
        if (appVersionCode > 0L && max > 0L && appVersionCode > max) {
            throw new IOException("Runtime Pack предназначен для более старой версии приложения");
        }
        final JSONObject refresh = value.optJSONObject("refresh");
        if (refresh == null) {
            throw new IOException("В Runtime Pack отсутствует refresh");
        }
        // Each key must be present, because a missing key reads as -1 and fails the lower bound.
        // Foreground runs 60 s to 7 days (604800 s), background 15 min to 7 days, and staleness 1
        // hour to 90 days.
        positiveSeconds(refresh, "foregroundSeconds", 60L, 7L * 24L * 60L * 60L);
        positiveSeconds(refresh, "backgroundSeconds", 15L * 60L, 7L * 24L * 60L * 60L);
        positiveSeconds(refresh, "staleAfterSeconds", 60L * 60L, 90L * 24L * 60L * 60L);
        final JSONObject endpoints = value.optJSONObject("endpoints");
        if (endpoints == null) {
            throw new IOException("В Runtime Pack отсутствуют endpoints");
        }
        validateHttpsUrl(endpoints.optString("primaryApi"), true);
        final JSONArray fallbacks = endpoints.optJSONArray("fallbackApis");
        // The fallback array must exist but may be empty; more than eight entries is rejected.
        if (fallbacks == null || fallbacks.length() > 8) {
            throw new IOException("Некорректный список резервных API");
        }
        for (int index = 0; index < fallbacks.length(); index++) {
            validateHttpsUrl(fallbacks.optString(index), true);
        }
        // Releases and community links are optional, so only non-blank values are checked, and
        // their trailing slashes are kept.
        final String releases = endpoints.optString("releases", "").trim();
        if (!releases.isEmpty()) {
            validateHttpsUrl(releases, false);
        }
        final JSONObject community = value.optJSONObject("community");
        if (community != null) {
            for (String key : new String[]{"telegramChannel", "telegramFeedback"}) {
                final String url = community.optString(key, "").trim();
                if (!url.isEmpty()) {
                    validateHttpsUrl(url, false);
                }
            }
        }
        // Turning on sourceDsl makes the zazaza manifest required. Without the flag the manifest
        // stays optional, but if it is present it is still parsed.
        final JSONObject features = value.optJSONObject("features");
        final boolean sourceDsl = features != null && features.optBoolean("sourceDsl", false);
        final JSONObject sources = value.optJSONObject("sources");
        final JSONObject zazaza = sources == null ? null : sources.optJSONObject("zazaza");
        if (sourceDsl && zazaza == null) {
            throw new IOException("sourceDsl включён без Source Manifest zazaza");
        }
        // The return value is dropped, so this call serves only to let SourceManifest.parse throw
        // on a manifest it rejects.
        if (zazaza != null) {
            SourceManifest.parse(zazaza);
        }
        // The stored object is rebuilt from the serialized text, so raw is a fresh instance
        // holding only the checked content.
        try {
            return new RuntimePack(new JSONObject(value.toString()), revision, channel);
        } catch (Exception error) {
            throw new IOException("Не удалось зафиксировать Runtime Pack", error);
        }
    }

    /**
     * Returns the fallback when the features block or the key is missing; only a key that is
     * present is read as a boolean.
     */
    boolean feature(String key, boolean fallback) {
        final JSONObject features = raw.optJSONObject("features");
        return features != null && features.has(key) ? features.optBoolean(key, fallback) : fallback;
    }

    /**
     * Returns a copy built from text, so changes made by the caller never reach raw; a missing
     * source gives null.
     */
    JSONObject source(String name) {
        final JSONObject sources = raw.optJSONObject("sources");
        final JSONObject value = sources == null ? null : sources.optJSONObject(name);
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (Exception error) {
            return null;
        }
    }

    String primaryApi() {
        final JSONObject endpoints = raw.optJSONObject("endpoints");
        return endpoints == null ? "" : trimSlash(endpoints.optString("primaryApi"));
    }

    /**
     * Copies each entry as a string into a new array, so callers can change the result freely;
     * unlike primaryApi, entries are not trimmed.
     */
    JSONArray fallbackApis() {
        final JSONObject endpoints = raw.optJSONObject("endpoints");
        final JSONArray source = endpoints == null ? null : endpoints.optJSONArray("fallbackApis");
        final JSONArray result = new JSONArray();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                result.put(source.optString(index));
            }
        }
        return result;
    }

    String releasesUrl(String fallback) {
        final JSONObject endpoints = raw.optJSONObject("endpoints");
        final String value = endpoints == null ? "" : endpoints.optString("releases", "").trim();
        return value.isEmpty() ? fallback : value;
    }

    String communityLink(String key) {
        final JSONObject community = raw.optJSONObject("community");
        return community == null ? "" : community.optString(key, "").trim();
    }

    /**
     * Converts seconds to milliseconds; for example, backgroundSeconds of 3600 gives 3600000.
     * Because parse requires the key, the fallback applies only if refresh is missing from raw.
     */
    long backgroundRefreshMs() {
        return refreshSeconds("backgroundSeconds", 6L * 60L * 60L) * 1000L;
    }

    long foregroundRefreshMs() {
        return refreshSeconds("foregroundSeconds", 15L * 60L) * 1000L;
    }

    long staleAfterMs() {
        return refreshSeconds("staleAfterSeconds", 7L * 24L * 60L * 60L) * 1000L;
    }

    /**
     * Re-serializes raw rather than returning the received body, so the bytes need not match the
     * original download.
     */
    byte[] bytes() {
        return raw.toString().getBytes(StandardCharsets.UTF_8);
    }

    private long refreshSeconds(String key, long fallback) {
        final JSONObject refresh = raw.optJSONObject("refresh");
        return refresh == null ? fallback : refresh.optLong(key, fallback);
    }

    /**
     * A missing or non-numeric key reads as -1 and is rejected together with out-of-range values;
     * callers here only need the check, not the returned value.
     */
    private static long positiveSeconds(JSONObject value, String key, long min, long max) throws IOException {
        final long seconds = value.optLong(key, -1L);
        if (seconds < min || seconds > max) {
            throw new IOException("Некорректный интервал Runtime Pack: " + key);
        }
        return seconds;
    }

    private static void validateHttpsUrl(String value, boolean trimSlash) throws IOException {
        final String url = trimSlash ? trimSlash(value) : value == null ? "" : value.trim();
        if (url.length() < 9 || url.length() > 512 || !url.startsWith("https://") || url.indexOf(' ') >= 0) {
            throw new IOException("Некорректный HTTPS адрес Runtime Pack");
        }
    }

    /**
     * A null value yields an empty string, which then fails any length check done by the caller.
     */
    private static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
