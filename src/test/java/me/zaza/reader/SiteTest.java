/*
 * Tests the reading jobs that talk to the site, run through the app's own code against the site
 * stand-in (stubs/start): catalogue search from the «Каталог» tab, and its saved results when the
 * search fails; opening a work, which refreshes its chapter list; the manual new-chapter check from
 * the «Новое» tab; a new chapter auto-queued by the check and saved by ChapterAutoJob from the
 * chapter cache; a queued chapter saved by DownloadService through the page-script path (the
 * extraction result handed to the service WebView's stored callback); and a work's cover read from
 * its page by CoverLoader.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static me.zaza.reader.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Robolectric with the Russian qualifier for the labels, and native graphics so downloaded images
 * decode into real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteTest {
    private static final String SAD = "https://a.zazaza.me/lunnyi-sad";
    private static final String GAVAN = "https://a.zazaza.me/tikhaya-gavan";
    private static final String PERO = "https://a.zazaza.me/stalnoe-pero";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Restores the built-in source after each test, so a manifest swapped in by one test does not
     * reach the next.
     */
    @After
    public void builtinSource() {
        SourceRuntime.resetForTests();
    }

    @Test
    public void catalogueSearchShowsWorksAndKeepsThemWhenSearchFails() throws Exception {
        MainActivity activity = start();
        // Opens the catalogue tab; its first empty field is the search box.
        click(find(activity.bar, "Каталог"));
        ((EditText) find(activity.content, "")).setText("САД");
        click(find(activity.content, "Найти"));
        // CatalogUi.EXEC is drained with two barriers, matching two threads.
        drain(CatalogUi.EXEC, 2);
        String shown = screen(activity);
        // The search finds one work, shown with its title and type.
        assertTrue(shown, shown.contains("Найдено · 1\nЛунный сад\nМанга"));
        // The site's author row is not a work.
        assertFalse(shown.contains("Ирина Светлова"));

        // The site stops answering searches at the manifest's address.
        Field builtin = SourceManifest.class.getDeclaredField("BUILTIN");
        builtin.setAccessible(true);
        JSONObject manifest = new JSONObject((String) builtin.get(null));
        manifest.getJSONObject("search").put("url", "https://a.zazaza.me/api/gone?q=");
        // From here on the app searches with the changed manifest.
        SourceRuntime.useForTests(SourceManifest.parse(manifest));
        click(find(activity.content, "Найти"));
        drain(CatalogUi.EXEC, 2);
        shown = screen(activity);
        // On failure the results of the earlier search stay on screen, with the error below them.
        assertTrue(shown, shown.contains("Сохранённые результаты · 1\nЛунный сад"));
        assertTrue(shown.contains("Не удалось обновить поиск. Источник вернул HTTP 404"));
    }

    @Test
    public void openedWorkRefreshesItsChapterList() throws Exception {
        MainActivity activity = start();
        // Opens the work straight through the catalogue, as a tap on a result would.
        activity.catalog.open(new JSONObject().put("url", SAD).put("title", "Лунный сад"));
        drain(CatalogUi.EXEC, 2);
        JSONObject work = new LocalState(context).get("work:" + SAD);
        assertEquals(3, work.getJSONArray("chapters").length());
        assertEquals(SAD + "/vol2/3", work.getJSONArray("chapters").getJSONObject(2).getString("url"));
        // The external id 101 from the site is kept in the work's syncMeta.
        assertEquals(101L, work.getJSONObject("syncMeta").getLong("externalId"));
        assertTrue(screen(activity).contains("Глав в списке: 3"));
        // The status line reports the refresh.
        assertEquals("Список глав обновлён", activity.status.getText().toString());
    }

    @Test
    public void manualCheckFindsNewChapter() throws Exception {
        new LocalState(context).put("work:" + GAVAN, new JSONObject().put("url", GAVAN).put("title", "Тихая гавань")
                .put("libraryMember", true).put("chapters", new JSONArray()
                        .put(new JSONObject().put("url", GAVAN + "/vol1/1").put("title", "Том 1. Глава 1"))
                        .put(new JSONObject().put("url", GAVAN + "/vol1/2").put("title", "Том 1. Глава 2"))));
        MainActivity activity = start();
        click(find(activity.bar, "Новое"));
        click(find(activity.content, "Проверить сейчас"));
        // The check runs on ChapterUpdates.EXEC with one thread; the 600 ms idle lets its posted
        // results show.
        drain(ChapterUpdates.EXEC, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String shown = screen(activity);
        // The new chapter is shown under its work, and the stored chapter list grows to three.
        assertTrue(shown, shown.contains("Тихая гавань\nТом 1. Глава 3\nОбнаружено"));
        assertEquals(3, new LocalState(context).get("work:" + GAVAN).getJSONArray("chapters").length());
    }

    @Test
    public void autoJobSavesAutoQueuedNewChapter() throws Exception {
        // Turns on automatic saving of new chapters, which the check needs before it queues
        // anything.
        AppSettings.prefs(context).edit().putBoolean("autoNewChapters", true).commit();
        new LocalState(context).put("work:" + GAVAN, new JSONObject().put("url", GAVAN).put("title", "Тихая гавань")
                .put("libraryMember", true).put("chapters", new JSONArray()
                        .put(new JSONObject().put("url", GAVAN + "/vol1/1").put("title", "Том 1. Глава 1"))
                        .put(new JSONObject().put("url", GAVAN + "/vol1/2").put("title", "Том 1. Глава 2"))));
        // The work has a saved chapter, so the check queues its new chapter for the job.
        new ContentCacheClient(context).tryRestore(new ChapterStore(context), new JSONObject().put("url", GAVAN + "/vol1/1"), (done, total) -> { });
        // Runs the chapter check and expects it to schedule the job with id 531.
        ChapterUpdates.check(context, true);
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(531));

        ChapterAutoJob job = Robolectric.buildService(ChapterAutoJob.class).create().get();
        // Starts the job by hand in place of the scheduler.
        job.onStartJob(null);
        // Polls up to 100 times, 50 ms apart, until the new chapter's row is done.
        for (int i = 0; i < 100 && !"done".equals(DownloadQueue.row(context, GAVAN + "/vol1/3").optString("state")); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("done", DownloadQueue.row(context, GAVAN + "/vol1/3").optString("state"));
        // The chapter is then in the content store under the id built from its address.
        assertNotNull(new ContentStore(context).find(ChapterStore.id(GAVAN + "/vol1/3")));
    }

    @Test
    public void queuedChapterIsSavedThroughThePageScript() throws Exception {
        // A chapter address the shared stand-in cache has not seen, so the cache misses.
        String url = SAD + "/vol2/3?run=" + UUID.randomUUID();
        // Queues the chapter, then starts the service, whose task loads the chapter page in its
        // WebView.
        DownloadService.enqueue(context, new JSONArray().put(new JSONObject().put("url", url).put("title", "Том 2. Глава 3")));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        // Waits at most 30 seconds for the service's current task.
        service.task.get(30, TimeUnit.SECONDS);
        idle();
        assertEquals(url, shadowOf(service.web).getLastLoadedUrl());
        // Advances the clock so the page-script run is set up and its callback stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // A queue change in the chapter's verifying stage leaves its download running.
        service.update(service.currentQueue(), "verifying", "");
        service.onStartCommand(new Intent("queue-changed"), 0, 2);

        JSONArray pages = new JSONArray();
        for (int i = 0; i < 3; i++)
            pages.put(new JSONObject().put("index", i).put("url", "https://img.zazaza.me/pages/lunnyi-sad/2/3/" + (i + 1) + ".png"));
        // The extraction result: three expected pages, all present, with titles and the site's
        // sync data.
        String extracted = new JSONObject().put("url", url).put("complete", true).put("expected", 3).put("pages", pages)
                .put("title", "Том 2. Глава 3").put("workTitle", "Лунный сад").put("syncMeta", new JSONObject()
                        .put("externalId", 101).put("siteId", "1").put("type", "MANGA").put("vol", 2).put("num", 3)).toString();
        // The stored callback receives the result as a quoted JSON string, the form a WebView
        // script result takes.
        shadowOf(service.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(extracted));
        service.task.get(30, TimeUnit.SECONDS);
        idle();

        // The row's JSON is the failure message.
        assertEquals(DownloadQueue.row(context, url).toString(), "done", DownloadQueue.row(context, url).optString("state"));
        JSONObject saved = new ChapterStore(context).list().get(0);
        assertEquals(url, saved.getString("url"));
        assertEquals(3, saved.getJSONArray("pages").length());
        // The result carries no width, so 120 comes from the downloaded page image.
        assertEquals(120, saved.getJSONArray("pages").getJSONObject(0).getInt("width"));
        // The sync data from the extraction result is saved with the chapter.
        assertEquals(3, saved.getJSONObject("syncMeta").getInt("num"));
    }

    @Test
    public void coverIsReadFromTheWorkPage() throws Exception {
        MainActivity activity = start();
        // Marks the network validated so the cover loader goes online.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        ImageView view = new ImageView(activity);
        CoverLoader.load(activity, view, new JSONObject().put("url", PERO));
        // The local lookup on CoverLoader.LOCAL runs first, then the network fetch on
        // CoverLoader.EXEC; each idle lets the posted result run before the next drain.
        drain(CoverLoader.LOCAL, 1);
        idle();
        drain(CoverLoader.EXEC, 2);
        idle();
        assertEquals(100, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertTrue(CoverLoader.saved(activity, PERO).isFile());
        // The cover address read from the work page is written into the work record.
        assertEquals("https://img.zazaza.me/covers/stalnoe-pero.png", new LocalState(context).get("work:" + PERO).getString("cover"));
    }

    /**
     * Waits until every task queued on the executor so far has ended: one blocking task per thread
     * can only all start once the earlier tasks have left every thread.
     */
    private static void drain(ExecutorService executor, int threads) throws Exception {
        // threads must equal the executor's thread count: with fewer, each barrier sits out its
        // 30-second await; with more, the barriers can all start while earlier tasks still run.
        CountDownLatch started = new CountDownLatch(threads);
        List<Future<?>> barriers = new ArrayList<>();
        for (int i = 0; i < threads; i++) barriers.add(executor.submit(() -> {
            started.countDown();
            started.await(30, TimeUnit.SECONDS);
            return null;
        }));
        // A barrier that does not finish within 60 seconds throws and fails the test.
        for (Future<?> barrier : barriers) barrier.get(60, TimeUnit.SECONDS);
    }

    private MainActivity start() {
        // Same start as the other tests: set up the activity, then run what it posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }
}
