/*
 * Advances the reader to the next chapter, either opening a stored copy at once or queuing a
 * download and polling until it arrives. request() picks the target and, when a download is
 * needed, fills target, automatic, deadline and pending, which together describe the single
 * in-flight request. poll re-runs every 700 ms on activity.handler until the chapter appears, the
 * queue job ends, the deadline passes or the request becomes invalid; cancel() stops it.
 */
package me.zaza.reader;

import android.net.Uri;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReaderContinuation {
    final MainActivity activity;
    String target = "";
    boolean automatic;
    long deadline;
    NativeReader pending;

    ReaderContinuation(MainActivity activity) { this.activity = activity; }

    /**
     * Returns the lowest-ordered chapter strictly after current, or null. Chapters that cannot be
     * compared are skipped.
     */
    static JSONObject next(List<JSONObject> chapters, String current) {
        String currentQuery = Uri.parse(current).getEncodedQuery();
        JSONObject best = null;
        for (JSONObject candidate : chapters) {
            String url = candidate.optString("url"); Integer direction = ReadOrder.compare(url, current);
            if (direction == null || direction <= 0) continue;
            if (best == null) best = candidate; else {
                Integer delta = ReadOrder.compare(url, best.optString("url"));
                // On equal order, prefer the candidate with the same query as the current chapter.
                if (delta != null && (delta < 0 || (delta == 0 && currentQuery != null && currentQuery.equals(Uri.parse(url).getEncodedQuery())))) best = candidate;
            }
        }
        return best;
    }

    /**
     * The requesting reader must still be the live, unpaused one showing the same chapter
     * object; automatic requests also need the autoNextChapter setting and the reader at its end.
     */
    boolean valid(NativeReader reader, boolean requestedAutomatic) {
        return !activity.isDestroyed() && !activity.isFinishing() && !activity.readerPaused && activity.offline == reader
            && activity.activeChapter == reader.chapter && !reader.closed
            && (!requestedAutomatic || (AppSettings.prefs(activity).getBoolean("autoNextChapter", true) && reader.atEnd()));
    }

    void request(NativeReader reader, boolean requestedAutomatic) {
        // Skipping when the same reader is already pending stops repeated end-of-page triggers
        // from queuing the download twice.
        if (!valid(reader, requestedAutomatic) || pending == reader) return;
        List<JSONObject> catalog = activity.library.chapterList(SyncPolicy.work(reader.chapter.optString("url")));
        JSONObject selected = next(catalog, reader.chapter.optString("url"));
        if (selected == null) { activity.status.setText("Следующей главы нет в сохранённом списке. Обновите список глав."); return; }
        String targetUrl = selected.optString("url"); JSONObject item = activity.library.find(targetUrl);
        // A chapter that is already stored opens directly, and no polling starts.
        if (item != null) { activity.openOffline(item, true); return; }
        if (!SyncStatus.online(activity)) { activity.status.setText("Следующая глава не скачана · нужен интернет"); return; }
        if (!DownloadNetwork.allowed(activity)) { activity.status.setText("Следующая глава не скачана · ожидание Wi-Fi"); return; }
        // The deadline uses elapsedRealtime, so wall-clock changes cannot shorten or extend the
        // 180 000 ms (3 minute) wait.
        pending = reader; automatic = requestedAutomatic; target = targetUrl; deadline = SystemClock.elapsedRealtime() + 180_000;
        activity.enqueue(new JSONArray().put(selected)); activity.status.setText("Скачивается следующая глава…"); activity.handler.postDelayed(poll, 700);
    }

    void cancel() { activity.handler.removeCallbacks(poll); pending = null; target = ""; }

    final Runnable poll = new Runnable() { @Override public void run() {
        NativeReader reader = pending; if (reader == null) return;
        // A reader that was closed, paused or moved to another chapter ends the wait silently.
        if (!valid(reader, automatic)) { cancel(); return; }
        JSONObject downloaded = activity.library.find(target);
        if (downloaded != null) { cancel(); activity.openOffline(downloaded, true); return; }
        JSONObject job = new LocalState(activity).get("queue:" + UrlPolicy.chapterUrl(target)); String state = job.optString("state");
        // A job that ends while the chapter is still missing from the library, including "done",
        // is reported as a failure.
        if (state.equals("error") || state.equals("paused") || state.equals("done")) { cancel(); activity.status.setText("Следующая глава не загружена · проверьте очередь загрузок"); return; }
        // Only the wait stops; the queued download itself is left running.
        if (SystemClock.elapsedRealtime() > deadline) { cancel(); activity.status.setText("Загрузка продолжается в очереди. Повторите переход, когда глава будет готова."); return; }
        String text = !SyncStatus.online(activity) ? "Загрузка следующей главы · ожидание интернета" :
            !DownloadNetwork.allowed(activity) ? "Загрузка следующей главы · ожидание Wi-Fi" :
            "Скачивается следующая глава… " + job.optString("progress");
        // The status text is rewritten only when it changes, and the poll schedules itself again
        // for the next tick.
        if (!text.contentEquals(activity.status.getText())) activity.status.setText(text); activity.handler.postDelayed(this, 700);
    } };
}
