/*
 * Tests the two service clients against the stand-in server and the Java side of the page
 * scripts: a chapter saved by ChapterStore is uploaded to the chapter cache and restored from it
 * into a normal saved chapter, while an unknown chapter is a miss; a translation suggestion is
 * sent, remembered and its status read; and an extract.js result handed to the hidden metadata
 * WebView is stored on the chapter and in the library.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs under the ru qualifier, so status messages are compared in Russian, and with native
 * graphics mode. Each test drives the real client classes and waits for their background work: the
 * upload through an empty task on ContentCacheClient.UPLOADS, and callbacks through await, which
 * keeps running main-looper posts. The metadata test answers the last evaluateJavascript call of
 * MainActivity's newest metadata WebView itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientsTest {
    private static final String CHAPTER = "https://a.zazaza.me/tikhaya-gavan/vol1/2";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedChapterIsUploadedAndRestoredFromCache() throws Exception {
        ChapterStore store = new ChapterStore(context);
        // A random suffix makes the title unique, so the title read back can only have come from
        // this upload.
        String title = "Глава 2 · " + UUID.randomUUID();
        JSONArray pages = new JSONArray();
        for (int i = 0; i < 2; i++) {
            pages.put(new JSONObject().put("index", i)
                    .put("url", "https://img.zazaza.me/pages/tikhaya-gavan/1/2/" + (i + 1) + ".png"));
        }
        JSONObject saved = store.download(new JSONObject().put("url", CHAPTER).put("complete", true)
                .put("expected", 2).put("pages", pages).put("title", title).put("workTitle", "Тихая гавань")
                .put("syncMeta", new JSONObject().put("externalId", 103).put("siteId", "1")
                        .put("type", "MANGA").put("vol", 1).put("num", 2)), "test", (done, total) -> {});
        // Awaiting an empty task on UPLOADS lets the test go on only after that executor reaches
        // it, once the saved chapter has been handed to the cache.
        ContentCacheClient.UPLOADS.submit(() -> {}).get();
        // The local copy is deleted and the list checked empty, so the restore below cannot reuse
        // it.
        store.delete(saved.getString("id"));
        assertTrue(store.list().isEmpty());

        // The request carries a different title and an empty work title, so the stored title and
        // syncMeta must come from the cache.
        JSONObject request = new JSONObject().put("url", CHAPTER).put("title", "Глава").put("workTitle", "");
        JSONObject restored = new ContentCacheClient(context).tryRestore(store, request, (done, total) -> {});
        assertEquals(title, restored.getString("title"));
        assertEquals(103, restored.getJSONObject("syncMeta").getInt("externalId"));
        // The restored chapter lands in the folder of the original id, with its chapter.json and
        // both pages.
        assertTrue(new File(store.folder(saved.getString("id")), "chapter.json").isFile());
        assertEquals(2, store.list().get(0).getJSONArray("pages").length());

        JSONObject unknown = new JSONObject().put("url", "https://a.zazaza.me/tikhaya-gavan/vol9/99");
        // A URL never uploaded gives null rather than an error.
        assertNull(new ContentCacheClient(context).tryRestore(store, unknown, (done, total) -> {}));
    }

    @Test
    public void suggestionIsSentAndItsStatusRead() throws Exception {
        String key = Localization.suggestionKeys(context).get(0);
        AtomicReference<Object[]> sent = new AtomicReference<>();
        // The current English value is sent with the new text; the callback records the ok flag
        // and the message.
        LocalizationClient.submitSuggestion(context, key, "en", Localization.valueForKey(context, key, "en"),
                "Better text", "", (ok, message) -> sent.set(new Object[]{ok, message}));
        assertEquals(true, await(sent)[0]);
        // The sent suggestion's id is remembered, so exactly one is listed.
        List<String> ids = LocalizationClient.suggestionIds(context);
        assertEquals(1, ids.size());

        AtomicReference<Object[]> status = new AtomicReference<>();
        LocalizationClient.checkStatus(context, ids.get(0), (ok, message) -> status.set(new Object[]{ok, message}));
        Object[] result = await(status);
        assertEquals(true, result[0]);
        // The suggestion reports ok with the Russian waiting-for-moderation message containing its
        // id.
        assertEquals("Предложение " + ids.get(0) + " ждёт модерации", result[1]);

        AtomicReference<Object[]> unknown = new AtomicReference<>();
        // An id that was never issued gives ok false.
        LocalizationClient.checkStatus(context, "sug_0", (ok, message) -> unknown.set(new Object[]{ok, message}));
        assertEquals(false, await(unknown)[0]);
    }

    @Test
    public void extractResultStoresChapterMetadata() throws Exception {
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "https://a.zazaza.me/tikhaya-gavan/vol1/3";
        JSONObject item = new JSONObject().put("id", ChapterStore.id(url)).put("url", url);
        activity.refreshChapterMetadata(item);
        // Idling the main looper for 700 ms runs the posts due in that time, after which the
        // newest metadata view is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        WebView view = activity.metadataViews.get(activity.metadataViews.size() - 1);

        JSONObject extracted = new JSONObject().put("url", url).put("complete", true).put("expected", 1)
                .put("pages", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("url", "https://img.zazaza.me/pages/tikhaya-gavan/1/3/1.png")))
                .put("title", "Том 1. Глава 3").put("workTitle", "Тихая гавань")
                .put("syncMeta", new JSONObject().put("externalId", 103).put("siteId", "1")
                        .put("type", "MANGA").put("vol", 1).put("num", 3));
        // The result is passed through JSONObject.quote, as a JavaScript string value reaches an
        // evaluateJavascript callback in JSON form.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(extracted.toString()));

        // The item passed in is updated in place with the extracted syncMeta.
        assertEquals(3, item.getJSONObject("syncMeta").getInt("num"));
        // The work entry is stored under the key built from SyncPolicy.work of the chapter URL.
        JSONObject work = new LocalState(activity).get("work:" + SyncPolicy.work(url));
        assertEquals("Тихая гавань", work.getString("title"));
        assertEquals(103, work.getJSONObject("syncMeta").getInt("externalId"));
        // The view is removed from metadataViews once its result is handled.
        assertFalse(activity.metadataViews.contains(view));
    }

    /** Runs main-thread posts until the background request has called back, up to 20 s. */
    private static Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        // The loop stops as soon as the callback has set the reference.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // On timeout this is null, and the caller's index then fails the test.
        return result.get();
    }
}
