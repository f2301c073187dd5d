/*
 * Tracks the progress of one sync pass per account as a JSON run in private preferences, and keeps
 * a short history of finished runs. begin opens or resumes the run for the session's generation,
 * result records each work's outcome, and finish settles the run's state and archives a summary
 * once nothing is left. Every write holds LocalState.LOCK, so the read-modify-write steps on a run
 * never interleave. result and finish ignore a session whose generation differs from the stored
 * one.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncRun {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sync-runs", Context.MODE_PRIVATE);
    }

    static JSONObject read(Context context, String account) {
        // A missing or unparsable entry reads as an empty run, which describe reports as never
        // started.
        try { return new JSONObject(prefs(context).getString(account, "{}")); }
        catch (Exception error) { return new JSONObject(); }
    }

    static void save(Context context, String account, JSONObject run) {
        // commit writes synchronously and reports failure, and that failure becomes an exception
        // so callers never go on as if the run were saved.
        if (!prefs(context).edit().putString(account, run.toString()).commit()) {
            throw new IllegalStateException("Не удалось сохранить итог синхронизации");
        }
    }

    static void begin(Context context, SessionStore.Session session, List<JSONObject> due) {
        synchronized (LocalState.LOCK) {
            try {
                JSONObject run = read(context, session.account);
                String state = run.optString("state");
                // A run from another generation, or one that already ended in complete or issues,
                // is replaced; a running or waiting run of this generation is resumed and keeps
                // its results.
                if (run.optLong("generation", -1L) != session.generation
                        || (!state.equals("running") && !state.equals("waiting"))) {
                    run = new JSONObject()
                            .put("generation", session.generation)
                            .put("started", System.currentTimeMillis())
                            .put("results", new JSONObject());
                    Set<String> current = new HashSet<>();
                    for (JSONObject item : due) current.add(item.optString("work"));
                    int fresh = 0;
                    int blocked = 0;
                    // Among the account's stored sync entries, those in conflict or still waiting
                    // to retry count as blocked, and the rest that are not in due count as fresh.
                    for (JSONObject item : new LocalState(context)
                            .all("sync:" + session.account + ":")) {
                        if (item.optBoolean("conflict") || item.optLong("retryAt") > System.currentTimeMillis()) {
                            blocked++;
                        } else if (!current.contains(item.optString("work"))) {
                            fresh++;
                        }
                    }
                    run.put("fresh", fresh).put("blocked", blocked);
                }
                JSONObject results = run.getJSONObject("results");
                for (JSONObject item : due) {
                    String work = item.optString("work");
                    // Works already recorded keep their outcome, so resuming a run does not reset
                    // finished items to pending.
                    if (!results.has(work)) results.put(work, "pending");
                }
                run.put("state", "running");
                save(context, session.account, run);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    static void result(Context context, SessionStore.Session session, String work, String outcome) {
        synchronized (LocalState.LOCK) {
            try {
                JSONObject run = read(context, session.account);
                // Outcomes from an older generation are dropped rather than written into the newer
                // run.
                if (run.optLong("generation", -1L) != session.generation) return;
                run.getJSONObject("results").put(work, outcome);
                save(context, session.account, run);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    static int count(JSONObject run, String outcome) {
        int result = 0;
        // A run with no results object counts 0 for every outcome.
        JSONObject results = run.optJSONObject("results");
        if (results == null) return 0;
        for (Iterator<String> keys = results.keys(); keys.hasNext(); ) {
            if (outcome.equals(results.optString(keys.next()))) result++;
        }
        return result;
    }

    static int total(JSONObject run) {
        JSONObject results = run.optJSONObject("results");
        return results == null ? 0 : results.length();
    }

    /**
     * For example, 5 results with 2 still pending give 3 done.
     */
    static int done(JSONObject run) { return total(run) - count(run, "pending"); }

    static void finish(Context context, SessionStore.Session session, boolean complete,
                       int remaining, String reason) {
        synchronized (LocalState.LOCK) {
            try {
                JSONObject run = read(context, session.account);
                if (run.optLong("generation", -1L) != session.generation) return;
                // The run stays waiting while work remains, while the pass was cut short, or while
                // any due work was never reported.
                boolean waiting = remaining > 0 || !complete || count(run, "pending") > 0;
                // Entries counted as blocked in begin also count as issues, so a pass can end in
                // issues even when none of its own works failed.
                int issues = count(run, "error") + count(run, "conflict") + run.optInt("blocked");
                run.put("state", waiting ? "waiting" : issues > 0 ? "issues" : "complete")
                        .put("reason", reason)
                        .put("updated", System.currentTimeMillis());
                save(context, session.account, run);
                if (waiting) return;
                JSONArray history = history(context, session.account);
                JSONArray next = new JSONArray();
                // The run is copied through its JSON text, so removing results from the summary
                // leaves run itself unchanged.
                JSONObject item = new JSONObject(run.toString())
                        .put("total", total(run)).put("done", done(run));
                for (String outcome : new String[] {"changed", "unchanged", "error", "conflict"}) {
                    item.put(outcome, count(run, outcome));
                }
                item.remove("results");
                JSONObject stats = new LocalState(context).get("import:" + session.account);
                item.put("received", stats.optInt("imported"))
                        .put("siteTotal", stats.optLong("siteTotal"));
                next.put(item);
                // The new summary goes first and is followed by at most nine older ones, so the
                // history holds the ten newest runs, newest first.
                for (int index = 0; index < Math.min(9, history.length()); index++) {
                    next.put(history.get(index));
                }
                prefs(context).edit().putString("history:" + session.account, next.toString()).commit();
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
    }

    static JSONArray history(Context context, String account) {
        try { return new JSONArray(prefs(context).getString("history:" + account, "[]")); }
        catch (Exception error) { return new JSONArray(); }
    }

    static String describe(Context context, String account) {
        JSONObject run = read(context, account);
        if (!run.has("started")) return "Прогресс чтения · проверка ещё не запускалась";
        int total = total(run);
        int done = done(run);
        String state = run.optString("state");
        String status = state.equals("complete") ? "Синхронизация завершена"
                : state.equals("issues") ? "Проверка завершена с замечаниями"
                : SyncEngine.RUNNING.get() || SyncEngine.QUEUED.get()
                ? "Синхронизация прогресса" : "Проверка приостановлена";
        return status + "\nПроверено " + done + " из " + total
                + (total > 0 ? " · " + done * 100L / total + "%" : "")
                + "\nОбновлено: " + count(run, "changed")
                + " · без изменений: " + count(run, "unchanged")
                + "\nОшибок: " + count(run, "error")
                + " · конфликтов: " + count(run, "conflict")
                + " · осталось: " + (total - done)
                + (run.optInt("fresh") > 0
                        ? "\nНедавно проверены, пропущено: " + run.optInt("fresh") : "")
                + (run.optInt("blocked") > 0
                        ? "\nОжидают повтора или решения конфликта: "
                        + run.optInt("blocked") : "");
    }
}
