/*
 * Shared chapter cache for image chapters. tryRestore asks the cache for a chapter by its canonical
 * URL and, on a hit, downloads the cached page list through ChapterStore.download, so the result is
 * an ordinary saved chapter; a miss returns null and the caller falls back to the WebView. After
 * ChapterStore publishes a chapter, enqueueUpload sends its pages to the cache in the background,
 * except for a chapter that tryRestore is restoring at that moment. The service base is taken from
 * GroupleAuthClient.trustedBases (runtime pack primaryApi, then fallbacks).
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentCacheClient {
    /**
     * Uploads run one at a time, after the download that published the chapter has returned.
     */
    static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor();
    /**
     * Canonical URLs of chapters tryRestore is saving right now; ChapterStore.download calls
     * enqueueUpload on the same thread before tryRestore returns.
     */
    private static final Set<String> RESTORING = ConcurrentHashMap.newKeySet();

    private final Context context;

    ContentCacheClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Title of the chapter's work as stored in LocalState, or "" when the work is unknown.
     */
    static String localWorkTitle(Context context, String chapterUrl) {
        try {
            return new LocalState(context).get("work:" + SyncPolicy.work(chapterUrl)).optString("title", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries each base until one answers 200 with a chapter; a 404, another status or an
     * unreachable base moves on, and no hit at all returns null. The cache's title, work title
     * and syncMeta win over the request when present.
     */
    JSONObject tryRestore(ChapterStore store, JSONObject request, ChapterStore.Progress progress) throws Exception {
        String url = UrlPolicy.chapterUrl(request.getString("url"));
        JSONObject cached = null;
        for (String base : GroupleAuthClient.trustedBases(context)) {
            try {
                GroupleAuthClient.HttpJson reply = GroupleAuthClient.requestStatus("GET", base + "/api/content-cache/lookup?url=" + Uri.encode(url), null, null);
                JSONObject chapter = reply.body.optJSONObject("chapter");
                if (reply.status == HttpURLConnection.HTTP_OK && reply.body.optBoolean("ok") && chapter != null
                        && url.equals(UrlPolicy.chapterUrl(chapter.optString("url")))) {
                    cached = chapter;
                    break;
                }
            } catch (IOException ignored) { }
        }
        if (cached == null) return null;
        JSONArray pages = new JSONArray();
        JSONArray listed = cached.getJSONArray("pages");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject page = listed.getJSONObject(i);
            pages.put(new JSONObject().put("index", page.getInt("index")).put("url", page.getString("url")));
        }
        JSONObject info = new JSONObject()
                .put("url", url)
                .put("complete", true)
                .put("expected", pages.length())
                .put("pages", pages)
                .put("title", nonEmpty(cached.optString("title"), request.optString("title", "Глава")))
                .put("workTitle", nonEmpty(cached.optString("workTitle"), request.optString("workTitle")))
                .put("syncMeta", cached.optJSONObject("syncMeta"));
        String agent = AppSettings.prefs(context).getString("userAgent", InstalledVersion.sourceUserAgent(context));
        RESTORING.add(url);
        try {
            return store.download(info, agent, progress);
        } finally {
            RESTORING.remove(url);
        }
    }

    /**
     * Never throws: the chapter is already saved, so any failure here only skips the upload.
     * Pages are read through ChapterStorage.page from the chapter's folder, whatever its storage.
     */
    static void enqueueUpload(Context context, JSONObject chapter) {
        try {
            if (RESTORING.contains(chapter.optString("url"))) return;
            Context app = context.getApplicationContext();
            JSONObject saved = new JSONObject(chapter.toString());
            UPLOADS.execute(() -> {
                try {
                    upload(app, saved);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    private static void upload(Context context, JSONObject chapter) throws Exception {
        File folder = new ChapterStore(context).folder(chapter.getString("id"));
        JSONArray saved = chapter.getJSONArray("pages");
        JSONArray pages = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            try (InputStream input = ChapterStorage.page(context, chapter, folder, i)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ChapterStorage.copy(input, bytes, ChapterStorage.PAGE_LIMIT);
                pages.put(new JSONObject()
                        .put("index", i)
                        .put("mime", saved.getJSONObject(i).optString("mime"))
                        .put("data", Base64.getEncoder().encodeToString(bytes.toByteArray())));
            }
        }
        JSONObject body = new JSONObject()
                .put("url", chapter.getString("url"))
                .put("title", chapter.optString("title"))
                .put("workTitle", chapter.optString("workTitle"))
                .put("syncMeta", chapter.optJSONObject("syncMeta"))
                .put("pages", pages);
        for (String base : GroupleAuthClient.trustedBases(context)) {
            try {
                int status = GroupleAuthClient.requestStatus("POST", base + "/api/content-cache/upload", body, null).status;
                if (status >= 200 && status < 300) return;
            } catch (IOException ignored) { }
        }
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
