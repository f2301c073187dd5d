/*
 * Tests the account and sync area: an engine run against the bookmark API stand-in (push a dirty
 * local page, adopt the account's page, import the bookmarks, record the run's history), the
 * reconciliation branches, the site session's generation rules, bookmark import paging and resume,
 * the telemetry queue merge, and the joins that MainActivity and the sign-in callback make.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives these tests an Application, prefs and a main Looper, so the sync engine,
 * stores and activities run in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    // Two works of the stand-in's catalogue (slug, externalId).
    static final String SLUG_A = "lunnyi-sad", SLUG_B = "stalnoe-pero";
    /**
     * The externalIds paired with SLUG_A and SLUG_B in both chapter() and save().
     */
    static final long ID_A = 101, ID_B = 102;

    Context context;
    String token;

    /**
     * get() blocks until the no-op has run. A fresh random token gives each test a token no
     * earlier test used. Marking the active network VALIDATED makes it report a validated
     * connection for the code under test.
     */
    @Before public void setUp() throws Exception {
        // A drain that an earlier test's activity started holds SyncEngine.RUNNING until it ends.
        SyncEngine.EXEC.submit(() -> { }).get();
        context = RuntimeEnvironment.getApplication();
        token = "token-" + UUID.randomUUID();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The syncMeta fields (externalId, siteId "1", MANGA, vol 1, num 1) mirror the elementId and
     * position that save() sends, so a local chapter and an account bookmark refer to the same
     * work.
     */
    static JSONObject chapter(String slug, long id) throws Exception {
        return new JSONObject().put("id", slug + "-1").put("url", "https://a.zazaza.me/" + slug + "/vol1/1")
                .put("pages", new JSONArray(Arrays.asList("p0", "p1", "p2", "p3")))
                .put("syncMeta", new JSONObject().put("externalId", id).put("siteId", "1")
                        .put("type", "MANGA").put("vol", 1).put("num", 1));
    }

    /**
     * Builds a bookmark body at vol 1, num 1 with the given page, keyed by the same fields
     * chapter() puts in syncMeta.
     */
    static JSONObject save(long id, int page) throws Exception {
        return new JSONObject().put("elementId", new JSONObject().put("externalId", id).put("siteId", "1")
                .put("type", "MANGA")).put("status", "WATCHING").put("vol", 1).put("num", 1)
                .put("page", page).put("chapterChange", false);
    }

    @Test public void engineRunPushesLocalPageAdoptsRemoteAndRecordsImport() throws Exception {
        // Before the run the account holds B at page 1. Locally, A is read to page 2 and B is only
        // tracked. The run pushes A, clearing dirty with remote at #page=2, and adopts B, with
        // local at #page=1 and B's work marked libraryMember.
        new BookmarkApi(token, "test").save(save(ID_B, 1));
        new SessionStore(context).save("7", token);
        LocalState state = new LocalState(context);
        state.local("7", chapter(SLUG_A, ID_A), 2);
        state.track("7", chapter(SLUG_B, ID_B));

        assertTrue(SyncEngine.run(context, true));

        JSONObject pushed = state.sync("7", "https://a.zazaza.me/" + SLUG_A);
        assertFalse(pushed.optBoolean("dirty"));
        assertEquals("https://a.zazaza.me/" + SLUG_A + "/vol1/1#page=2", pushed.getString("remote"));
        assertEquals("https://a.zazaza.me/" + SLUG_B + "/vol1/1#page=1",
                state.sync("7", "https://a.zazaza.me/" + SLUG_B).getString("local"));
        assertTrue(state.get("work:https://a.zazaza.me/" + SLUG_B).optBoolean("libraryMember"));
        // SyncRun.finish reads the import's counts into the history.
        JSONObject run = SyncRun.history(context, "7").getJSONObject(0);
        // The history counts two received bookmarks and a site total of two: A after its push, and
        // B.
        assertEquals(2, run.getInt("received"));
        assertEquals(2, run.getLong("siteTotal"));
    }

    @Test public void importResumesFromStoredOffsetOfSameGeneration() throws Exception {
        BookmarkApi api = new BookmarkApi(token, "test");
        api.save(save(ID_A, 0));
        api.save(save(ID_B, 0));
        SessionStore sessions = new SessionStore(context);
        sessions.save("7", token);
        LocalState state = new LocalState(context);
        // The seeded record uses the session's current generation with offset 1 and imported 1.
        // The run therefore resumes past the first bookmark and fetches only the second, taking
        // imported from 1 to 2 while exactly one work: record is written.
        state.put("import:7", new JSONObject().put("schema", 2).put("generation", sessions.get().generation)
                .put("offset", 1).put("imported", 1));

        assertTrue(BookmarkImport.run(context, sessions.get()));
        JSONObject progress = state.get("import:7");
        assertTrue(progress.getBoolean("complete"));
        assertEquals(2, progress.getInt("imported"));
        assertEquals(1, state.all("work:").size());
        // Complete: a second call returns at once.
        assertTrue(BookmarkImport.run(context, sessions.get()));

        // A refused first page (the stand-in refuses a blank token) backs off for a minute: the
        // next call sends no request and leaves the record as it was.
        sessions.save("8", " ");
        // A new account with a blank token starts its own import record under "import:8", and that
        // record fails.
        assertFalse(BookmarkImport.run(context, sessions.get()));
        String failed = state.get("import:8").toString();
        // The pause puts the second call later in time, so an unchanged record shows that no
        // second attempt rewrote it.
        Thread.sleep(5);
        assertFalse(BookmarkImport.run(context, sessions.get()));
        assertEquals(failed, state.get("import:8").toString());

        // A page of 50 items out of 120 gives 0+50 = 50 as the next offset. From 100, 100+50 = 150
        // reaches the total, so -1 means done. An empty page at offset 50, still short of 120,
        // throws.
        JSONObject page = new JSONObject().put("list", new JSONArray(new Object[50])).put("total", 120);
        assertEquals(50, BookmarkImportPolicy.nextOffset(page, 0));
        assertEquals(-1, BookmarkImportPolicy.nextOffset(page, 100));
        try {
            BookmarkImportPolicy.nextOffset(new JSONObject().put("list", new JSONArray()).put("total", 120), 50);
            throw new AssertionError("empty page before the total");
        } catch (IllegalStateException expected) { }
    }

    /**
     * Traced by position: a false first argument gives ACCEPT_REMOTE. When it is true, a fifth
     * argument equal to the fourth gives ACKNOWLEDGE, one equal to the third gives SEND_LOCAL, and
     * any other gives CONFLICT. With the second argument false and the third empty, an empty fifth
     * gives SEND_LOCAL and a non-empty one CONFLICT.
     */
    @Test public void decideBranchesAsCalledWithDirtyFirst() {
        String a = "a", b = "b", c = "c";
        assertEquals(SyncPolicy.Action.ACCEPT_REMOTE, SyncPolicy.decide(false, true, a, b, c));
        assertEquals(SyncPolicy.Action.ACKNOWLEDGE, SyncPolicy.decide(true, true, a, b, b));
        assertEquals(SyncPolicy.Action.SEND_LOCAL, SyncPolicy.decide(true, true, a, b, a));
        assertEquals(SyncPolicy.Action.CONFLICT, SyncPolicy.decide(true, true, a, b, c));
        assertEquals(SyncPolicy.Action.SEND_LOCAL, SyncPolicy.decide(true, false, "", b, ""));
        assertEquals(SyncPolicy.Action.CONFLICT, SyncPolicy.decide(true, false, "", b, c));
    }

    /**
     * Saving the same account and token twice keeps the first session current. account(host) gives
     * "7" for a.zazaza.me but "" for a2.zazaza.me.
     */
    @Test public void sessionGenerationChangesOnlyWithAnotherSignIn() {
        SessionStore store = new SessionStore(context);
        store.save("7", "t1");
        SessionStore.Session first = store.get();
        store.save("7", "t1");
        assertTrue(store.current(first));
        assertEquals("7", store.account("a.zazaza.me"));
        assertEquals("", store.account("a2.zazaza.me"));

        // A stored "auth" failure reason is wiped when the account signs in again with a new
        // token, and that sign-in also makes the first session stale.
        SyncStatus.finished(context, "7", false, "auth");
        assertEquals("auth", SyncStatus.reason(context, "7"));
        store.save("7", "t2");
        assertFalse(store.current(first));
        assertEquals("", SyncStatus.reason(context, "7"));

        // clear() drops the session and raises the generation by one; a second clear() on an empty
        // store leaves it as it was.
        long before = store.prefs.getLong("generation", 0);
        store.clear();
        assertNull(store.get());
        assertEquals("", store.account());
        assertEquals(before + 1, store.prefs.getLong("generation", 0));
        store.clear();
        assertEquals(before + 1, store.prefs.getLong("generation", 0));
    }

    /**
     * queuedEventId reads the nested event.clientEventId of an entry built here.
     */
    static JSONObject item(String kind, String id) throws Exception {
        return new JSONObject().put("kind", kind).put("event", new JSONObject().put("clientEventId", id));
    }

    /**
     * Traced: the usage items u1 and u2 drop out under the flags false, true. e0 is in the id set
     * but not retained, so it is dropped. e1, retained and in the set, stays first, and the new e2
     * follows it.
     */
    @Test public void telemetryMergeKeepsUnsentAndNewItemsOfEnabledKinds() throws Exception {
        JSONArray retained = new JSONArray().put(item("error", "e1")).put(item("usage", "u1"));
        JSONArray current = new JSONArray().put(item("error", "e1")).put(item("usage", "u1"))
                .put(item("error", "e0")).put(item("error", "e2")).put(item("usage", "u2"));
        JSONArray merged = TelemetryQueuePolicy.mergeAfterFlush(retained, current,
                new HashSet<>(Arrays.asList("e1", "u1", "e0")), false, true);
        assertEquals("e1", TelemetryQueuePolicy.queuedEventId(merged.getJSONObject(0)));
        assertEquals("e2", TelemetryQueuePolicy.queuedEventId(merged.getJSONObject(1)));
        assertEquals(2, merged.length());
        // A null entry yields "" rather than throwing.
        assertEquals("", TelemetryQueuePolicy.queuedEventId(null));
    }

    /**
     * Turning on both the STATS and ERRORS settings lets the activity queue usage and error
     * events.
     */
    @Test public void mainActivityStartsTelemetryAndStoresSessionOnlyWithBackgroundSync() throws Exception {
        AppSettings.prefs(context).edit().putBoolean(GroupleReporter.STATS, true)
                .putBoolean(GroupleReporter.ERRORS, true).commit();
        // Holds the telemetry worker so the queue can be read before a flush sends it.
        CountDownLatch hold = new CountDownLatch(1);
        // While this task waits on the latch, it occupies the worker.
        GroupleReporter.IO.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        // Counting down in finally releases the held worker even when an assertion fails, so later
        // tests' telemetry is not left blocked.
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Reports a crashed renderer to the online view's WebViewClient, which queues it as
            // app.error.webview_renderer.
            shadowOf(activity.online).getWebViewClient().onRenderProcessGone(activity.online,
                    new RenderProcessGoneDetail() {
                        @Override public boolean didCrash() { return true; }
                        @Override public int rendererPriorityAtExit() { return 0; }
                    });
            String queue = GroupleReporter.readQueue(context).toString();
            assertTrue(queue.contains("app.started"));
            assertTrue(queue.contains("app.error.webview_renderer"));

            // The answer is quoted the way evaluateJavascript hands back a string result: JSON
            // carrying account "7" and token "t".
            String answer = JSONObject.quote(new JSONObject().put("account", "7").put("token", "t").toString());
            // The same captured answer is stored as account "7" only after background sync is on;
            // with it off the account stays "".
            AppSettings.background(context, false);
            activity.online.loadUrl("https://a.zazaza.me/");
            activity.capturePage("https://a.zazaza.me/", 0);
            shadowOf(activity.online).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals("", new SessionStore(context).account());
            AppSettings.background(context, true);
            activity.capturePage("https://a.zazaza.me/", 0);
            shadowOf(activity.online).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertEquals("7", new SessionStore(context).account());
        } finally { hold.countDown(); }
    }

    @Test public void callbackTrustsTheClientsBuiltInBaseWhenThePackFails() throws Exception {
        String verifier = "v".repeat(43);
        // A pending sign-in is registered under the first built-in trusted base with state "s1",
        // which the callback link's state=s1 matches.
        new GroupleAccountStore(context).pending(GroupleAuthClient.trustedBases(context).get(0), "s1", verifier, "telegram");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("skazkahub://auth/callback?code=c1&state=s1"));
        ActivityController<GroupleAuthCallbackActivity> callback = Robolectric.buildActivity(GroupleAuthCallbackActivity.class, link);
        // Without the app's package info the runtime pack does not load, leaving the built-in bases.
        shadowOf(context.getPackageManager()).removePackage(context.getPackageName());
        callback.create();
        // An accepted link goes on to the exchange, which the server refuses for this made-up
        // code; a refused link would say «Ссылка входа устарела…» at once.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("Не удалось завершить вход. Повторите попытку.", ShadowToast.getTextOfLatestToast());
    }
}
