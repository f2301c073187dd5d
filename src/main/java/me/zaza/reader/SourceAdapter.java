/*
 * One reading source as the app sees it: its id, manifest and capability set. supports and
 * downloadPlan are answered here from those three, so an adapter only has to supply them.
 */
package me.zaza.reader;

import java.util.Set;

import org.json.JSONObject;

interface SourceAdapter {
    String id();

    SourceManifest manifest();

    Set<SourceCapability> capabilities();

    default boolean supports(SourceCapability capability) {
        return capabilities().contains(capability);
    }

    /**
     * An image (or not yet known) item whose URL is a chapter of this source downloads through the
     * web page; anything else has no route.
     */
    default ContentDownloadPlan downloadPlan(JSONObject item) {
        ContentKind kind = ContentEngine.describe(item).kind;
        String url = item.optString("url");
        if ((kind == ContentKind.IMAGE || kind == ContentKind.UNKNOWN) && manifest().chapterUrl(url))
            return ContentDownloadPlan.imageWeb(this, item, url);
        return ContentDownloadPlan.unavailable(item, kind, id(), url);
    }
}
