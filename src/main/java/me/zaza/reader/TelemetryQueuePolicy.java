/*
 * Rules for the queue of telemetry events that GroupleReporter keeps in preferences. Each queue
 * item is {kind, event}, and an event is identified by its clientEventId. append adds an item at
 * the end. mergeAfterFlush rebuilds the queue after a flush: the items that stayed unsent, in
 * order, then the items queued while the flush ran, leaving out empty entries and kinds whose
 * opt-in is off.
 */
package me.zaza.reader;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TelemetryQueuePolicy {
    private TelemetryQueuePolicy() {}

    static JSONArray append(JSONArray queue, JSONObject item) {
        return queue.put(item);
    }

    /**
     * The event's clientEventId, or an empty string for a null item or one without an id.
     */
    static String queuedEventId(JSONObject queued) {
        JSONObject event = queued == null ? null : queued.optJSONObject("event");
        return event == null ? "" : event.optString("clientEventId");
    }

    /**
     * An item of current counts as queued during the flush when its id is empty or was not in the
     * flushed snapshot. "usage" needs usageEnabled and "error" needs errorsEnabled; other kinds
     * are always kept.
     */
    static JSONArray mergeAfterFlush(JSONArray retained, JSONArray current, Set<String> snapshotIds,
                                     boolean usageEnabled, boolean errorsEnabled) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < retained.length(); i++) {
            JSONObject item = retained.optJSONObject(i);
            if (item != null && enabled(item, usageEnabled, errorsEnabled)) result.put(item);
        }
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || !enabled(item, usageEnabled, errorsEnabled)) continue;
            String id = queuedEventId(item);
            if (id.isEmpty() || !snapshotIds.contains(id)) result.put(item);
        }
        return result;
    }

    private static boolean enabled(JSONObject item, boolean usageEnabled, boolean errorsEnabled) {
        String kind = item.optString("kind");
        return (usageEnabled || !"usage".equals(kind)) && (errorsEnabled || !"error".equals(kind));
    }
}
