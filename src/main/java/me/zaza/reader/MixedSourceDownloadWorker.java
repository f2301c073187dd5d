/*
 * Marks a download worker as one that produces mixed content, so its route is fixed to
 * MIXED_SOURCE and its results come from fetchMixed as a MixedDownloadPayload. The inherited JSON
 * fetch always throws, so callers must dispatch on the route and call fetchMixed instead.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONObject;

interface MixedSourceDownloadWorker
    extends
        SourceDownloadWorker {
    MixedDownloadPayload fetchMixed(
        Context context,
        ContentDownloadPlan plan,
        Cancellation cancellation,
        Progress progress
    ) throws Exception;

    @Override
    default ContentDownloadPlan.Route route() {
        return ContentDownloadPlan.Route.MIXED_SOURCE;
    }

    @Override
    default JSONObject fetch(
        Context context,
        ContentDownloadPlan plan,
        Cancellation cancellation,
        Progress progress
    ) throws Exception {
        throw new UnsupportedOperationException(
            "Используйте fetchMixed"
        );
    }
}
