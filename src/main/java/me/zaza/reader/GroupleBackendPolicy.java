/*
 * Decides whether the VERCEL_BASE fallback may be used and backs it off after failures. It is
 * allowed only when the runtime pack enables the vercelFallback feature and lists that base, and
 * the current time has reached a disabled-until timestamp kept in AppSettings preferences. A
 * failure raises a consecutive-failure count (capped at 8) and pushes that timestamp forward by a
 * cooldown; a success removes both keys.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Временное отключение резервного зеркала Vercel после сбоев транспорта или HTTP-ошибок.
 */
final class GroupleBackendPolicy {
    /**
     * Compared with slash-trimmed fallback entries both here and in
     * GroupleAuthClient.trustedBases.
     */
    static final String VERCEL_BASE = "https://backup-mirror.example";

    private static final String VERCEL_DISABLED_UNTIL = "groupleVercelDisabledUntilMs";
    private static final String VERCEL_FAILURES = "groupleVercelFailureCount";
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long QUOTA_DEFAULT = 6 * HOUR;
    private static final long ABSOLUTE_MAX = 24 * HOUR;
    private static final long TRANSIENT_BASE = 15 * MINUTE;
    private static final long TRANSIENT_MAX = 6 * HOUR;

    private GroupleBackendPolicy() { }

    /**
     * Any error while loading the pack counts as not configured.
     */
    static boolean vercelConfigured(Context context) {
        try {
            RuntimePack pack = RuntimePackStore.load(context.getApplicationContext());
            if (!pack.feature("vercelFallback", false)) return false;
            JSONArray fallbacks = pack.fallbackApis();
            for (int i = 0; i < fallbacks.length(); i++) {
                if (VERCEL_BASE.equals(trimSlash(fallbacks.optString(i)))) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    static boolean mayUseVercel(Context context) {
        return vercelConfigured(context) && System.currentTimeMillis() >= vercelDisabledUntil(context);
    }

    /**
     * Returns 0 when no failure has been recorded, so mayUseVercel then depends only on
     * configuration.
     */
    static long vercelDisabledUntil(Context context) {
        return AppSettings.prefs(context).getLong(VERCEL_DISABLED_UNTIL, 0L);
    }

    static void markVercelSuccess(Context context) {
        AppSettings.prefs(context).edit()
                .remove(VERCEL_DISABLED_UNTIL)
                .remove(VERCEL_FAILURES)
                .apply();
    }

    static void markVercelTransportFailure(Context context) {
        SharedPreferences preferences = AppSettings.prefs(context);
        // The count is capped at 8; transientCooldownMs stops growing once the count reaches 5.
        int failures = Math.min(8, preferences.getInt(VERCEL_FAILURES, 0) + 1);
        long cooldown = transientCooldownMs(failures);
        preferences.edit()
                .putInt(VERCEL_FAILURES, failures)
                .putLong(VERCEL_DISABLED_UNTIL, System.currentTimeMillis() + cooldown)
                .apply();
    }

    static void markVercelHttpFailure(Context context, int status, String retryAfterHeader) {
        SharedPreferences preferences = AppSettings.prefs(context);
        int failures = Math.min(8, preferences.getInt(VERCEL_FAILURES, 0) + 1);
        long cooldown = httpCooldownMs(status, retryAfterHeader, failures);
        preferences.edit()
                .putInt(VERCEL_FAILURES, failures)
                .putLong(VERCEL_DISABLED_UNTIL, System.currentTimeMillis() + cooldown)
                .apply();
    }

    /**
     * For 429, 402 and 403 the wait is Retry-After or 6 h, clamped to 1 min–24 h. For 408 and 5xx
     * it is Retry-After or exponential backoff, clamped to 1 min–6 h. For example, status 429 with
     * Retry-After "30" gives 30,000 ms, which is raised to 60,000.
     */
    static long httpCooldownMs(int status, String retryAfterHeader, int consecutiveFailures) {
        long retryAfter = retryAfterMs(retryAfterHeader);
        if (status == 429 || status == 402 || status == 403) {
            return clamp(retryAfter > 0 ? retryAfter : QUOTA_DEFAULT, MINUTE, ABSOLUTE_MAX);
        }
        if (status == 408 || status >= 500) {
            return clamp(retryAfter > 0 ? retryAfter : transientCooldownMs(consecutiveFailures),
                    MINUTE, TRANSIENT_MAX);
        }
        // Прочие ответы: пауза на час, если сервер не указал иную.
        return clamp(retryAfter > 0 ? retryAfter : HOUR, MINUTE, ABSOLUTE_MAX);
    }

    /**
     * Doubles from 15 min with the exponent capped at 4: 1 failure gives 15 min, 2 give 30, 3 give
     * 60, 4 give 120, and 5 or more give 240. A count of 0 or less gives 15 min.
     */
    static long transientCooldownMs(int consecutiveFailures) {
        int exponent = Math.max(0, Math.min(4, consecutiveFailures - 1));
        return Math.min(TRANSIENT_MAX, TRANSIENT_BASE * (1L << exponent));
    }

    /**
     * Parses only whole seconds; an HTTP date or other text gives 0, which means the caller's
     * default is used. "90" gives 90,000 ms, and anything over a day gives ABSOLUTE_MAX.
     */
    private static long retryAfterMs(String value) {
        if (value == null) return 0L;
        long seconds;
        try { seconds = Long.parseLong(value.trim()); } catch (NumberFormatException ignored) { return 0L; }
        if (seconds <= 0) return 0L;
        if (seconds > 86400L) return ABSOLUTE_MAX;
        return seconds * 1000L;
    }

    private static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * The minimum wins if the bounds cross; every caller here passes a minimum below its maximum.
     */
    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
