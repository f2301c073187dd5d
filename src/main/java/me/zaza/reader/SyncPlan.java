/*
 * Picks the sync entries due for a check at time now, dirty ones first, then the least recently
 * checked.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class SyncPlan {
    static final long FRESH_MS = 600000L;
    static final int LIMIT = 100;

    static List<JSONObject> due(List<JSONObject> entries, long now) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject entry : entries) {
            long checked = entry.optLong("checkedAt");
            if (entry.optBoolean("conflict") || entry.optLong("retryAt") > now) continue;
            // An entry is due when it is dirty, has an error, was never checked, or was checked at
            // least FRESH_MS ago; conflicts and entries still waiting to retry were already
            // skipped.
            if (entry.optBoolean("dirty") || !entry.optString("error").isEmpty()
                    || !entry.has("checkedAt")
                    || now - checked >= FRESH_MS) result.add(entry);
        }
        // Comparing b before a puts dirty entries first; ties sort by ascending checkedAt.
        result.sort((a, b) -> {
            int cmp = Boolean.compare(b.optBoolean("dirty"), a.optBoolean("dirty"));
            if (cmp != 0) return cmp;
            return Long.compare(a.optLong("checkedAt"), b.optLong("checkedAt"));
        });
        return result;
    }

}
