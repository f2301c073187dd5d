/*
 * Tests the source jobs: the filters of catalogue search and a work page read through ZazaSource
 * (repeated and foreign links), download planning for a chapter, the packaged runtime pack, and
 * adding a mirror by hand (refused input, and a2.zazaza.me checked against the stand-in server). Then the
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

/**
 * Robolectric supplies the Application and a main Looper, so the registry, the runtime pack and
 * the mirror check's callbacks all run in-process without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /**
     * Every test here shares this application context; the registry, the runtime pack store and
     * the mirror reporter all read and write their state through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchAndWorkPageDropRepeatedAndForeignLinks() throws Exception {
        // Both items carry the link "/solo", so only one survives, and it keeps the title "Соло":
        // the first occurrence wins and later repeats are dropped.
        JSONArray items = ZazaSource.search("{\"data\":{\"items\":["
                + "{\"entity\":\"work\",\"link\":\"/solo\",\"title\":\"Соло\"},"
                + "{\"entity\":\"work\",\"link\":\"/solo\",\"title\":\"Повтор\"}]}}");
        assertEquals(1, items.length());
        assertEquals("Соло", items.getJSONObject(0).getString("title"));
        // The chapter href "/solo/vol1/1" is resolved against the page's base into an absolute
        // URL, while "/other/vol1/1" belongs to another work than /solo and is left out.
        JSONArray chapters = ZazaSource.work("<h1>Соло</h1><div id=\"chapters-list\">"
                + "<a class=\"chapter-link\" href=\"/solo/vol1/1\">Том 1. Глава 1</a>"
                + "<a class=\"chapter-link\" href=\"/other/vol1/1\">Чужая</a></div>",
                "https://a.zazaza.me/solo").getJSONArray("chapters");
        assertEquals(1, chapters.length());
        assertEquals("https://a.zazaza.me/solo/vol1/1", chapters.getJSONObject(0).getString("url"));
    }

    @Test
    public void canonicalRulesOnMirrorAndForeignUrls() {
        // Once mirror.zazaza.example is registered, its links map onto a.zazaza.me: the "#page=3"
        // fragment is cut off while the "?mtr=1" query is kept.
        SourceRegistry.addLocalVerified(context, "mirror.zazaza.example");
        assertEquals("https://a.zazaza.me/solo/vol1/2?mtr=1", UrlPolicy.chapterUrl("https://mirror.zazaza.example/solo/vol1/2?mtr=1#page=3"));
        // work() keeps only the first path segment of a chapter URL, and an already canonical work
        // URL comes back unchanged.
        assertEquals("https://a.zazaza.me/solo", SyncPolicy.work("https://mirror.zazaza.example/solo/vol1/2"));
        assertEquals("https://a.zazaza.me/solo", SyncPolicy.work("https://a.zazaza.me/solo"));
        assertTrue(UrlPolicy.navigation("https://3.grouple.co/private/bookmarks"));
        assertTrue(UrlPolicy.image("https://img.zazaza.me/covers/solo.png"));
        assertFalse(UrlPolicy.image("https://img.other.example/covers/solo.png"));
        // An explicit port is enough to fail the site check, even on the canonical host.
        assertFalse(UrlPolicy.site("https://a.zazaza.me:8443/solo"));
        // Each of these is refused: a foreign host, plain http, and a work URL with no volume or
        // chapter path.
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
        // A chapter URL with title and workTitle resolves to the IMAGE_WEB route under source
        // "zazaza" and can run at once.
        ContentDownloadPlan plan = ContentDownloadPlan.resolve(new JSONObject()
                .put("url", "https://a.zazaza.me/solo/vol1/1").put("title", "Глава 1").put("workTitle", "Соло"));
        assertEquals(ContentDownloadPlan.Route.IMAGE_WEB, plan.route);
        assertEquals("zazaza", plan.sourceId);
        assertTrue(plan.executableNow());
        // A work URL without a chapter path is not planned, and neither is a chapter URL whose
        // sourceId names another source.
        assertFalse(ContentDownloadPlan.resolve(new JSONObject().put("url", "https://a.zazaza.me/solo")).planned());
        assertFalse(ContentDownloadPlan.resolve(new JSONObject().put("sourceId", "other")
                .put("url", "https://a.zazaza.me/solo/vol1/1")).planned());
    }

    @Test
    public void packagedRuntimePackLoads() throws Exception {
        // The pack is read from the app's packaged data; its primary API, the disabled sourceDsl
        // feature and an empty community link are fixed there.
        RuntimePack pack = RuntimePackStore.load(context);
        assertNotNull(pack);
        assertEquals("https://primary-node.example", pack.primaryApi());
        assertFalse(pack.feature("sourceDsl", true));
        assertEquals("", pack.communityLink("telegramChannel"));
    }

    @Test
    public void manualMirrorIsCheckedThenAdded() throws Exception {
        // In order these inputs are refused for using http, an IP literal, a .local name and an
        // explicit port; each gets a message with the same opening words.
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

    /**
     * The check answers through a callback. The loop idles the main Looper up to 600 times with 50
     * ms sleeps, about 30 seconds. It stops once result[0] is set, and assertNotNull fails with
     * the input as its message if it never is.
     */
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
