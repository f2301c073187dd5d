/*
 * One row of the source registry: which source a host serves, whether the registry trusts it,
 * its survival score (0-100) and its global priority. fromJson reads camelCase or snake_case keys
 * and never throws; missing values read as empty, false or zero.
 */
package me.zaza.reader;

import java.util.Locale;

import org.json.JSONObject;

final class SourceEndpoint {
    final String sourceId;
    /** Lowercased, as SourceRegistry.safeHost expects. */
    final String host;
    final int survivalScore;
    private final boolean trusted;
    private final int globalPriority;

    private SourceEndpoint(String sourceId, String host, boolean trusted, int survivalScore, int globalPriority) {
        this.sourceId = sourceId;
        this.host = host;
        this.trusted = trusted;
        this.survivalScore = survivalScore;
        this.globalPriority = globalPriority;
    }

    static SourceEndpoint fromJson(JSONObject row) {
        return new SourceEndpoint(
                text(row, "sourceId", "source_id"),
                text(row, "host", "host").toLowerCase(Locale.ROOT),
                row.optBoolean("trusted", false),
                row.optInt("survivalScore", row.optInt("survival_score", 0)),
                row.optInt("globalPriority", row.optInt("global_priority", 0)));
    }

    boolean trusted() {
        return trusted;
    }

    int globalPriority() {
        return globalPriority;
    }

    private static String text(JSONObject row, String camel, String snake) {
        return row.optString(camel, row.optString(snake, "")).trim();
    }
}
