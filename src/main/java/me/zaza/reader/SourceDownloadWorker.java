/*
 * A download worker for one source and route: ContentDownloadExecutors registers it by sourceId
 * and route and calls fetch to get a chapter's content as JSON. Cancellation is checked by the
 * worker while it runs; Progress reports bytes done and the total, where a total of 0 or less
 * means unknown.
 */
package me.zaza.reader;

import android.content.Context;

import org.json.JSONObject;

interface SourceDownloadWorker {
    interface Cancellation {
        boolean cancelled();
    }

    interface Progress {
        void update(long done, long total);
    }

    String sourceId();

    ContentDownloadPlan.Route route();

    JSONObject fetch(Context context, ContentDownloadPlan plan,
                     Cancellation cancellation, Progress progress) throws Exception;
}
