/*
 * Tests the source jobs: catalogue search and a work page read through ZazaSource with the
 * built-in manifest, download planning for a chapter, the packaged runtime pack, and adding a
 * mirror by hand (refused input, and a2.zazaza.me checked against the stand-in server). Then the
 * URL rules they rest on: canonical chapter and work URLs from a mirror, and refusal of other hosts.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchReplyBecomesCatalogueItems() throws Exception {
        JSONArray items = ZazaSource.search("{\"data\":{\"items\":["
                + "{\"entity\":\"person\",\"link\":\"/author\",\"title\":\"Автор\"},"
                + "{\"entity\":\"work\",\"link\":\"/solo\",\"title\":\"Соло\",\"kind\":\"Манга\",\"externalId\":101,"
                + "\"cover\":\"https://img.zazaza.me/covers/solo.png\"},"
                + "{\"entity\":\"work\",\"link\":\"/solo\",\"title\":\"Повтор\"}]}}");
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("https://a.zazaza.me/solo", item.getString("url"));
        assertEquals("Соло", item.getString("title"));
        assertEquals("Манга", item.getString("kind"));
        assertEquals("https://img.zazaza.me/covers/solo.png", item.getString("cover"));
        JSONObject meta = item.getJSONObject("syncMeta");
        assertEquals(101L, meta.getLong("externalId"));
        assertEquals("1", meta.getString("siteId"));
        assertEquals("MANGA", meta.getString("type"));
        assertEquals("https://a.zazaza.me/api/search?q=%D1%81%D0%BE%D0%BB%D0%BE+1", ZazaSource.searchUrl("соло 1"));
    }

    @Test
    public void workPageGivesTitleChaptersAndSyncMeta() throws Exception {
        JSONObject work = ZazaSource.work("<html><head><meta name=\"description\" content=\"Описание\"></head><body>"
                + "<h1>Соло</h1><img class=\"work-cover\" src=\"https://img.zazaza.me/covers/solo.png\">"
                + "<div id=\"chapters-list\" data-external-id=\"101\">"
                + "<a class=\"chapter-link\" href=\"/solo/vol1/1\">Том 1. Глава 1</a>"
                + "<a class=\"chapter-link\" href=\"/other/vol1/1\">Чужая</a>"
                + "<a class=\"chapter-link\" href=\"/solo/vol1/2\">Том 1. Глава 2</a></div></body></html>",
                "https://a.zazaza.me/solo");
        assertEquals("Соло", work.getString("workTitle"));
        assertEquals("Описание", work.getString("description"));
        assertEquals("https://img.zazaza.me/covers/solo.png", work.getString("cover"));
        assertEquals(101L, work.getJSONObject("syncMeta").getLong("externalId"));
        JSONArray chapters = work.getJSONArray("chapters");
        assertEquals(2, chapters.length());
        assertEquals("https://a.zazaza.me/solo/vol1/1", chapters.getJSONObject(0).getString("url"));
        assertEquals("Том 1. Глава 2", chapters.getJSONObject(1).getString("title"));
    }

    @Test
    public void canonicalRulesOnMirrorAndForeignUrls() {
        SourceRegistry.addLocalVerified(context, "mirror.zazaza.example");
        assertEquals("https://a.zazaza.me/solo/vol1/2?mtr=1", UrlPolicy.chapterUrl("https://mirror.zazaza.example/solo/vol1/2?mtr=1#page=3"));
        assertEquals("https://a.zazaza.me/solo", SyncPolicy.work("https://mirror.zazaza.example/solo/vol1/2"));
        assertEquals("https://a.zazaza.me/solo", SyncPolicy.work("https://a.zazaza.me/solo"));
        assertTrue(UrlPolicy.navigation("https://3.grouple.co/private/bookmarks"));
        assertTrue(UrlPolicy.image("https://img.zazaza.me/covers/solo.png"));
        assertFalse(UrlPolicy.image("https://img.other.example/covers/solo.png"));
        assertFalse(UrlPolicy.site("https://a.zazaza.me:8443/solo"));
        for (String url : new String[]{"https://other.example/solo/vol1/1", "http://a.zazaza.me/solo/vol1/1",
                "https://a.zazaza.me/solo"}) {
            try {
                UrlPolicy.chapterUrl(url);
                fail(url);
            } catch (IllegalArgumentException expected) {}
        }
        try {
            SyncPolicy.work("https://other.example/solo");
            fail();
        } catch (IllegalArgumentException expected) {}
    }

    @Test
    public void chapterItemIsPlannedAsImageWeb() throws Exception {
        ContentDownloadPlan plan = ContentDownloadPlan.resolve(new JSONObject()
                .put("url", "https://a.zazaza.me/solo/vol1/1").put("title", "Глава 1").put("workTitle", "Соло"));
        assertEquals(ContentDownloadPlan.Route.IMAGE_WEB, plan.route);
        assertEquals("zazaza", plan.sourceId);
        assertTrue(plan.executableNow());
        assertFalse(ContentDownloadPlan.resolve(new JSONObject().put("url", "https://a.zazaza.me/solo")).planned());
        assertFalse(ContentDownloadPlan.resolve(new JSONObject().put("sourceId", "other")
                .put("url", "https://a.zazaza.me/solo/vol1/1")).planned());
    }

    @Test
    public void packagedRuntimePackLoads() throws Exception {
        RuntimePack pack = RuntimePackStore.load(context);
        assertNotNull(pack);
        assertEquals("https://primary-node.example", pack.primaryApi());
        assertFalse(pack.feature("sourceDsl", true));
        assertEquals("https://t.me/skazkahub", pack.communityLink("telegramChannel"));
    }

    @Test
    public void manualMirrorIsCheckedThenAdded() throws Exception {
        for (String input : new String[]{"http://a3.zazaza.me", "https://127.0.0.1", "https://mirror.local", "https://a3.zazaza.me:8443"}) {
            Object[] refused = submit(input);
            assertEquals(false, refused[0]);
            assertTrue(((String) refused[1]).startsWith("Нужен адрес"));
        }
        Object[] accepted = submit("a2.zazaza.me/");
        assertEquals((String) accepted[1], true, accepted[0]);
        assertTrue(UrlPolicy.site("https://a2.zazaza.me/solo"));
        assertEquals("https://a2.zazaza.me", SourceRegistry.activeBase());
    }

    private Object[] submit(String input) throws Exception {
        Object[] result = new Object[2];
        SourceCandidateReporter.submit(context, input, (ok, message) -> { result[0] = ok; result[1] = message; });
        for (int i = 0; i < 600 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (result[0] == null) Thread.sleep(50);
        }
        assertNotNull(input, result[0]);
        return result;
    }
}
