/*
 * Checks the user's library for new chapters in the background and records what is new. kick puts
 * a run on the single-thread EXEC. There, check walks the stored "work:" entries, oldest-checked
 * first, fetches each page and hands it to db.catalog. It keeps per-URL check times, error text
 * and run stamps in the "chapter-updates" preferences. record compares a work's old and updated
 * chapter lists through additions and stores "chapter-news:" entries, plus auto-download jobs when
 * those are on. RUNNING stops runs from overlapping, and the UI also reads it.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterUpdates {
    /**
     * Six hours in milliseconds (6 × 3600 × 1000 = 21,600,000). It is both the minimum gap between
     * automatic checks of one work and the period of the scheduled job.
     */
    static final long INTERVAL = 6L * 3600L * 1000L;
    /**
     * One worker thread, so tasks submitted here by kick and by the job service run one after
     * another, never at the same time.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    static final AtomicBoolean RUNNING = new AtomicBoolean();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("chapter-updates", Context.MODE_PRIVATE);
    }

    /**
     * True when any stored content item maps to this work through DownloadQueue.workKey. A null or
     * empty work always gives false without reading the store.
     */
    static boolean hasDownloads(Context c, String work) {
        boolean value = false;
        if (work != null && !work.isEmpty()) {
            ContentStore store = new ContentStore(c);
            List<JSONObject> items = store.list();
            for (JSONObject x : items) {
                if (!work.equals(DownloadQueue.workKey(x))) continue;
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * Returns the fresh entries that sort after the newest old chapter and were not in the old
     * list. A null or empty old list returns nothing, so when a work is seen for the first time
     * its whole chapter list is not reported as new.
     */
    static JSONArray additions(JSONArray oldArr, JSONArray fresh) {
        int i;
        JSONArray out = new JSONArray();
        if (oldArr == null || oldArr.length() == 0 || fresh == null) return out;
        HashSet<String> known = new HashSet<String>();
        String latest = "";
        for (i = 0; i < oldArr.length(); ++i) {
            JSONObject x = oldArr.optJSONObject(i);
            if (x == null) continue;
            String url = x.optString("url");
            known.add(ReadOrder.key(url));
            Integer cmp = ReadOrder.compare(url, latest);
            // The first URL seen becomes latest. Later ones replace it only when ReadOrder.compare
            // says they sort after it; a null comparison leaves latest unchanged.
            if (!(latest.isEmpty() || cmp != null && cmp > 0)) continue;
            latest = url;
        }
        // If every old entry was null or had an empty url there is nothing to compare against, so
        // nothing is reported.
        if (latest.isEmpty()) return out;
        for (i = 0; i < fresh.length(); ++i) {
            Integer cmp;
            JSONObject x = fresh.optJSONObject(i);
            if (x == null) continue;
            String url = x.optString("url");
            // Keeps a chapter only if it compares strictly after latest. known.add also drops
            // chapters already in the old list and repeats within fresh. Example: old has chapters
            // 1–10 and fresh has 1–12, so only 11 and 12 pass.
            if ((cmp = ReadOrder.compare(url, latest)) == null || cmp <= 0 || !known.add(ReadOrder.key(url))) continue;
            out.put(x);
        }
        return out;
    }

    static void record(Context c, JSONObject before, JSONObject updated) throws Exception {
        // Holding LocalState.LOCK keeps the "already recorded?" reads and the batch write together
        // with respect to other code that takes this lock.
        synchronized (LocalState.LOCK) {
            LocalState db = new LocalState(c);
            String work = SyncPolicy.work(updated.getString("url"));
            JSONArray fresh = ChapterUpdates.additions(before.optJSONArray("chapters"), updated.optJSONArray("chapters"));
            // Jobs are queued only when the setting is on and the work already has downloaded
            // content.
            boolean auto = AppSettings.prefs(c).getBoolean("autoNewChapters", false) && ChapterUpdates.hasDownloads(c, work);
            long now = System.currentTimeMillis();
            LinkedHashMap<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
            for (int i = 0; i < fresh.length(); ++i) {
                // The JSON round trip copies the chapter, so the fields added below do not change
                // the updated array.
                JSONObject chapter = new JSONObject(fresh.getJSONObject(i).toString());
                String url = ReadOrder.key(chapter.getString("url"));
                String key = "chapter-news:" + ChapterStore.id(url);
                // Chapters already recorded are skipped, so a repeat detection neither resets
                // detectedAt nor queues a second job.
                if (db.get(key).has("url")) continue;
                chapter.put("work", work).put("workTitle", updated.optString("workTitle", updated.optString("title", before.optString("title")))).put("detectedAt", now);
                records.put(key, chapter);
                if (!auto) continue;
                JSONObject job = DownloadQueue.autoRecord(chapter, now);
                // autoRecord may return null; then only the news entry is stored.
                if (job == null) continue;
                records.put(DownloadQueue.autoKey(job), job);
            }
            if (!records.isEmpty()) db.batch(records);
        }
    }

    /**
     * The RUNNING read is only a shortcut. check's compareAndSet is the real guard, so two racing
     * kicks still yield one run. The application context keeps the queued task from holding an
     * Activity.
     */
    static void kick(Context c, boolean manual) {
        Context app = c.getApplicationContext();
        if (RUNNING.get()) return;
        EXEC.execute(() -> ChapterUpdates.check(app, manual));
    }

    static boolean check(Context c, boolean manual) {
        // A call made while another run is active does no work and reports true.
        if (!RUNNING.compareAndSet(false, true)) {
            return true;
        }
        boolean complete = true;
        LocalState db = new LocalState(c);
        try {
            ChapterUpdates.prefs(c).edit().putString("error", "").apply();
            List<JSONObject> works = db.all("work:");
            // Works never checked (stamp 0) come first. When the time limit cuts a run short, the
            // next run begins with the works that were left out.
            works.sort(Comparator.comparingLong(x -> ChapterUpdates.prefs(c).getLong("checked:" + x.optString("url"), 0L)));
            int checked = 0;
            long started = System.currentTimeMillis();
            for (JSONObject work : works) {
                String url;
                if (Thread.currentThread().isInterrupted()) {
                    // An interrupted run (the job was stopped) returns without writing attempt
                    // stamps; finally still clears RUNNING.
                    return false;
                }
                // Run budget is 240,000 ms, that is four minutes; works not reached are left for a
                // later run.
                if (System.currentTimeMillis() - started > 240000L) {
                    complete = false;
                    break;
                }
                if (!ZazaSource.workUrl(url = work.optString("url"))) continue;
                // Automatic runs skip works checked within INTERVAL; manual runs check every
                // source work.
                if (!manual && System.currentTimeMillis() - ChapterUpdates.prefs(c).getLong("checked:" + url, 0L) < INTERVAL) continue;
                try {
                    String cookie = CookieManager.getInstance().getCookie(url);
                    String agent = c.getSharedPreferences("reader-settings", Context.MODE_PRIVATE).getString("userAgent", InstalledVersion.sourceUserAgent(c));
                    JSONObject fresh = ZazaSource.work(SourceHttp.text(url, cookie, agent), url);
                    db.catalog(fresh);
                    // The check stamp is written only after success, so a failed work stays near
                    // the front of the order.
                    ChapterUpdates.prefs(c).edit().putLong("checked:" + url, System.currentTimeMillis()).apply();
                    ++checked;
                    continue;
                }
                catch (Exception ignored) {
                    // Any failure stores one generic message and marks the run incomplete, but the
                    // loop goes on with the remaining works.
                    ChapterUpdates.prefs(c).edit().putString("error", "Не удалось проверить часть библиотеки. Повторите позже.").apply();
                    complete = false;
                }
            }
            ChapterUpdates.prefs(c).edit().putLong("attempt", System.currentTimeMillis()).putInt("checkedCount", checked).apply();
            if (complete) {
                ChapterUpdates.prefs(c).edit().putLong("success", System.currentTimeMillis()).apply();
            }
            return complete;
        }
        finally {
            // Runs even after an interrupt or exception, so RUNNING never stays set; the
            // auto-download job is scheduled after every run.
            RUNNING.set(false);
            ChapterAutoJob.schedule(c);
        }
    }
}
