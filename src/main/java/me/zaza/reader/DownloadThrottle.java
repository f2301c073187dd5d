/*
 * Paces downloads per host and applies backoff after the server refuses a request. before blocks
 * until both the persisted wall-clock backoff and the in-memory next-request time have passed,
 * then reserves the next slot using the configured request delay. rejected pushes both deadlines
 * out after a refused response. A lock object per host serialises these two methods. The backoff
 * lives in SharedPreferences and survives restarts, while the pacing uses elapsedRealtime and
 * lives only in memory.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class DownloadThrottle {
    private static final String PREFS = "download-throttle";
    private static final String BACKOFF = "backoff:";
    /**
     * One monitor per lowercase host, created on demand and never removed.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Deadlines on the elapsedRealtime clock, so wall-clock changes do not affect them.
     */
    private static final ConcurrentHashMap<String, Long> NEXT_REQUEST = new ConcurrentHashMap<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static long backoffUntil(Context context, String rawUrl) {
        String host = host(rawUrl);
        return host.isEmpty() ? 0L : prefs(context).getLong(BACKOFF + host, 0L);
    }

    static void before(Context context, String rawUrl) throws IOException {
        String host = host(rawUrl);
        if (host.isEmpty()) return;
        // The host lock is held while sleeping, so other threads for the same host wait behind it
        // and each one then reserves its own spaced slot.
        synchronized (LOCKS.computeIfAbsent(host, ignored -> new Object())) {
            while (true) {
                long wallWait = prefs(context).getLong(BACKOFF + host, 0L)
                        - System.currentTimeMillis();
                long elapsedWait = NEXT_REQUEST.getOrDefault(host, 0L) - SystemClock.elapsedRealtime();
                long wait = Math.max(wallWait, elapsedWait);
                if (wait <= 0L) {
                    // The persisted backoff is cleared only once its wall-clock deadline has
                    // passed, not when only the pacing wait has ended.
                    if (wallWait <= 0L) {
                        prefs(context).edit().remove(BACKOFF + host).apply();
                    }
                    long delay = AppSettings.requestDelay(context);
                    if (delay > 0) NEXT_REQUEST.put(host, SystemClock.elapsedRealtime() + delay);
                    return;
                }
                if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
                // Sleeps at most one second per pass, so interrupts are noticed quickly and the
                // backoff is reread each time.
                try { Thread.sleep(Math.min(wait, 1_000L)); }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Загрузка отменена", e);
                }
            }
        }
    }

    /**
     * The cooldown is Retry-After when positive, otherwise 5 s for 429 and 3 s for other codes. It
     * is then raised to at least the request delay and capped at 60 s; for example, a 503 with no
     * header and an 8000 ms delay gives 8 s. Both merge and the comparison keep the later
     * deadline, so a shorter cooldown never cuts an existing one short.
     */
    static void rejected(Context context, String rawUrl, int code, String retryAfter) {
        String host = host(rawUrl);
        if (host.isEmpty()) return;
        long requested = retryAfterMillis(retryAfter);
        long cooldown = requested > 0L ? requested : code == 429 ? 5_000L : 3_000L;
        cooldown = Math.min(Math.max(cooldown, AppSettings.requestDelay(context)), 60_000L);
        long elapsedAt = SystemClock.elapsedRealtime() + cooldown;
        long wallAt = System.currentTimeMillis() + cooldown;
        synchronized (LOCKS.computeIfAbsent(host, ignored -> new Object())) {
            NEXT_REQUEST.merge(host, elapsedAt, Math::max);
            if (wallAt > prefs(context).getLong(BACKOFF + host, 0L)) {
                prefs(context).edit().putLong(BACKOFF + host, wallAt).apply();
            }
        }
    }

    /**
     * Accepts delta-seconds clamped to 0..60, so "120" gives 60000, or an RFC 1123 date limited to
     * 60 s ahead. Past dates and unparseable values give 0.
     */
    static long retryAfterMillis(String raw) {
        if (raw == null || raw.trim().isEmpty()) return 0L;
        String value = raw.trim();
        try {
            long seconds = Long.parseLong(value);
            return Math.max(0L, Math.min(60L, seconds)) * 1_000L;
        } catch (Exception ignored) {}
        try {
            long at = ZonedDateTime.parse(value,
                    DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)).toInstant().toEpochMilli();
            return Math.max(0L, Math.min(60_000L, at - System.currentTimeMillis()));
        } catch (Exception ignored) { return 0L; }
    }

    /**
     * A malformed URL or a URL with no host gives "", which every caller treats as no throttling.
     */
    private static String host(String rawUrl) {
        try { return new URL(rawUrl).getHost().toLowerCase(Locale.ROOT); }
        catch (Exception ignored) { return ""; }
    }
}
