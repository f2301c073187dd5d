/*
 * Persists signed registry envelopes with two generations of history and refuses revision
 * rollback. accept stores a newer envelope as current, shifting older ones into history, then
 * pushes its rows to SourceRegistry; restore re-verifies the stored envelopes at startup, newest
 * first. When all endpoints keep failing soon after a new revision, rollback makes the previous
 * envelope current while HIGH keeps the newer number, and ROLLED_FROM stops a second rollback for
 * that revision.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;

final class SourceRegistryStore {
    private static final String PREFS = "source-registry-trust-v2";
    private static final String CURRENT = "current";
    private static final String HISTORY0 = "history0";
    private static final String HISTORY1 = "history1";
    private static final String HIGH = "highestRevision";
    private static final String APPLIED = "appliedAt";
    private static final String FAILURES = "failureCount";
    private static final String FAILURE_SINCE = "failureSince";
    private static final String ROLLED_FROM = "rolledFrom";
    /**
     * Failures only count toward rollback within two hours of applying a revision.
     */
    private static final long ROLLBACK_WINDOW = 2L * 60L * 60L * 1000L;

    private SourceRegistryStore() {}

    static boolean accept(Context context, SourceRegistryTrust.Verified verified) throws IOException {
        final SharedPreferences preferences = prefs(context);
        final long previous = preferences.getLong(HIGH, 0L);
        // The floor is the highest revision ever stored, not the current one, so after a rollback
        // anything older than the rolled-away revision is still refused.
        if (verified.revision < previous) {
            throw new IOException("Отклонён откат Source Registry: " + verified.revision + " < " + previous);
        }
        final String encoded = Base64.encodeToString(verified.envelope, Base64.NO_WRAP);
        final String current = preferences.getString(CURRENT, "");
        // A repeat download of the stored revision is reapplied without touching history and
        // returns false; different bytes under the same revision are refused.
        if (verified.revision == previous) {
            if (!encoded.equals(current)) throw new IOException("Конфликт содержимого Source Registry для revision " + verified.revision);
            SourceRegistry.applyTrusted(context, verified.rows, verified.revision, verified.generatedAt);
            return false;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        final String previousHistory = preferences.getString(HISTORY0, "");
        // History shifts by one: with current R3, HISTORY0 R2 and HISTORY1 R1, accepting R4 leaves
        // R4, R3, R2 and drops R1.
        if (!previousHistory.isEmpty()) editor.putString(HISTORY1, previousHistory);
        if (!current.isEmpty()) editor.putString(HISTORY0, current);
        // commit is synchronous, so a failed write throws before the rows go live; a new revision
        // also clears failure tracking and the rollback marker.
        if (!editor.putString(CURRENT, encoded).putLong(HIGH, verified.revision)
                .putLong(APPLIED, System.currentTimeMillis()).putInt(FAILURES, 0)
                .remove(FAILURE_SINCE).remove(ROLLED_FROM).commit()) throw new IOException("Не удалось сохранить Source Registry");
        SourceRegistry.applyTrusted(context, verified.rows, verified.revision, verified.generatedAt);
        return true;
    }

    static void restore(Context context) {
        final SharedPreferences preferences = prefs(context);
        // Applies the first stored envelope that still verifies without changing which one is
        // CURRENT; if none verifies, empty rows at revision zero are applied.
        for (String key : new String[]{CURRENT, HISTORY0, HISTORY1}) {
            final String encoded = preferences.getString(key, "");
            if (encoded.isEmpty()) continue;
            try {
                final SourceRegistryTrust.Verified verified = SourceRegistryTrust.verify(Base64.decode(encoded, Base64.NO_WRAP));
                SourceRegistry.applyTrusted(context, verified.rows, verified.revision, verified.generatedAt);
                return;
            } catch (Exception ignored) {}
        }
        SourceRegistry.applyTrusted(context, new JSONArray(), 0L, 0L);
    }

    // Counts total outages shortly after a new revision; three within ten minutes trigger a rollback.
    static boolean recordAllEndpointsFailure(Context context) {
        final SharedPreferences preferences = prefs(context);
        final long now = System.currentTimeMillis();
        final long appliedAt = preferences.getLong(APPLIED, 0L);
        // An appliedAt of zero, as written by rollback, stops counting until another revision is
        // accepted.
        if (appliedAt <= 0L || now - appliedAt > ROLLBACK_WINDOW) return false;
        if (preferences.getLong(ROLLED_FROM, -1L) == preferences.getLong(HIGH, 0L)) return false;
        long since = preferences.getLong(FAILURE_SINCE, 0L);
        int count = preferences.getInt(FAILURES, 0);
        // Example: failures at minutes 0, 4 and 9 reach count 3 and trigger rollback; a second
        // failure at minute 11 instead restarts the count at 1.
        if (since == 0L || now - since > 10L * 60L * 1000L) {
            since = now;
            count = 0;
        }
        count++;
        preferences.edit().putLong(FAILURE_SINCE, since).putInt(FAILURES, count).apply();
        return count >= 3 && rollback(context);
    }

    static void recordSuccess(Context context) {
        // Called on every successful request, so one success breaks the failure streak.
        prefs(context).edit().putInt(FAILURES, 0).remove(FAILURE_SINCE).apply();
    }

    static long highestRevision(Context context) { return prefs(context).getLong(HIGH, 0L); }

    private static boolean rollback(Context context) {
        final SharedPreferences preferences = prefs(context);
        // Only HISTORY0 is used and CURRENT is overwritten, so until a higher revision arrives, a
        // re-download of the rolled-away revision fails accept's same-revision content check.
        final String encoded = preferences.getString(HISTORY0, "");
        if (encoded.isEmpty()) return false;
        try {
            final SourceRegistryTrust.Verified verified = SourceRegistryTrust.verify(Base64.decode(encoded, Base64.NO_WRAP));
            final long revision = preferences.getLong(HIGH, 0L);
            if (!preferences.edit().putString(CURRENT, encoded).putLong(ROLLED_FROM, revision)
                    .putInt(FAILURES, 0).remove(FAILURE_SINCE).putLong(APPLIED, 0L).commit()) return false;
            SourceRegistry.applyTrusted(context, verified.rows, verified.revision, verified.generatedAt);
            return true;
        } catch (Exception ex) { return false; }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
