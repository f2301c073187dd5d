/*
 * Keeps a per-host health record on the device and turns it into a ranking score. success and
 * failure both go through update, which reads the host's JSON record from private
 * SharedPreferences, bumps counters and timestamps, and writes it back; priority reads the same
 * record and scores it, higher meaning more recently and reliably reachable.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONObject;

final class SourceLocalHealth {
    /**
     * Each host is a key in this preference file, its value the JSON record as a string.
     */
    private static final String PREFS = "source-local-health-v1";

    private SourceLocalHealth() {}

    static void success(Context context, String host, long latencyMs) {
        update(context, host, true, "ok", latencyMs);
    }

    static void failure(
        Context context,
        String host,
        String effectReason,
        long latencyMs
    ) {
        // A null reason is stored as error.
        update(
            context,
            host,
            false,
            effectReason == null ? "error" : effectReason,
            latencyMs
        );
    }

    static int priority(Context context, String host) {
        JSONObject value = read(context, host);
        int successes = value.optInt("successes");
        int failures = value.optInt("failures");
        int consecutive = value.optInt("consecutiveFailures");
        long lastSuccess = value.optLong("lastOk");
        long now = System.currentTimeMillis();
        // Counters are capped before weighting, so this part ranges from -290 to 100; e.g. 10
        // successes, 3 failures, 2 consecutive failures and a success two hours ago give 50 - 6 -
        // 50 + 300 = 294.
        int score = Math.min(20, successes) * 5 -
            Math.min(20, failures) * 2 -
            Math.min(10, consecutive) * 25;
        // A recent success outweighs the accumulated counters.
        if (lastSuccess > 0 && now - lastSuccess < 6L * 60L * 60_000L) {
            score += 300;
        } else if (
            lastSuccess > 0 && now - lastSuccess < 24L * 60L * 60_000L
        ) {
            score += 120;
        }
        return score;
    }

    static JSONObject read(Context context, String host) {
        try {
            // A missing host reads as an empty object and unparsable text is swallowed, so absent
            // counters read as 0.
            return new JSONObject(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(host, "{}")
            );
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void update(
        Context context,
        String host,
        boolean success,
        String effectReason,
        long latencyMs
    ) {
        // Calls without a host are dropped silently.
        if (host == null || host.isEmpty()) {
            return;
        }
        try {
            JSONObject value = read(context, host);
            long now = System.currentTimeMillis();
            value.put("lastChecked", now)
                .put("lastResult", effectReason)
                .put(
                    "latencyMs",
                    Math.max(0L, Math.min(60_000L, latencyMs))
                );
            // A success clears the streak but keeps the lifetime failure count; a failure leaves
            // lastOk alone, so the recency bonus survives later failures.
            if (success) {
                value.put("successes", value.optInt("successes") + 1)
                    .put("consecutiveFailures", 0)
                    .put("lastOk", now);
            } else {
                value.put("failures", value.optInt("failures") + 1)
                    .put(
                        "consecutiveFailures",
                        value.optInt("consecutiveFailures") + 1
                    );
            }
            // apply writes asynchronously, and any exception here is swallowed so health tracking
            // never fails the caller.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(host, value.toString())
                .apply();
        } catch (Exception ignored) {
        }
    }
}
