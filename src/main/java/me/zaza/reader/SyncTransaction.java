/*
 * Performs one sync exchange for a manga. It reads the site's record through the injected
 * Transport, checks that the bookmark belongs to the same work as the local state, and lets
 * SyncPolicy.decide choose an action; only SEND_LOCAL leads to a write. The caller's state object
 * supplies the keys work, local, dirty, baselineKnown, baseline and chapter. Guard is polled
 * before each network step. After a save, the call returns ACKNOWLEDGE only once a reread echoes
 * the written position.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

// Одно сетевое чтение/запись синхронизации и доменная политика. Синхронизированный контекст
// приходит снаружи колбэками, поэтому правила проверяемы без Android.
final class SyncTransaction {
    /**
     * Supplied by the caller; read may return null, which resume turns into an empty position, and
     * any failure propagates out of run.
     */
    interface Transport {
        JSONObject read(JSONObject elementId) throws Exception;

        void save(JSONObject body) throws Exception;
    }

    /**
     * Returning false aborts the exchange with IOException, so a read or write never goes on
     * against state that changed meanwhile.
     */
    interface Guard {
        boolean valid();
    }

    /**
     * Returns empty when there is no record, the record is FULL_DELETE, or it has no resume url;
     * otherwise the possibly relative url is resolved against the fixed site root before
     * SyncPolicy.position, so remote and local positions compare in one form.
     */
    static String resume(JSONObject data) {
        if (data == null || "FULL_DELETE".equals(data.optString("status"))) return "";
        JSONObject resume = data.optJSONObject("resume");
        if (resume == null || resume.optString("url").isEmpty()) return "";
        return SyncPolicy.position(URI.create("https://a.zazaza.me/").resolve(resume.optString("url")).toString());
    }

    /**
     * Only a manga with externalId at least 1, siteId "1" and type MANGA is accepted; the same
     * three fields form the elementId used for every read and save.
     */
    static JSONObject run(JSONObject state, JSONObject manga, Transport transport, Guard guard) throws Exception {
        if (manga == null || manga.optLong("externalId") < 1L || !"1".equals(manga.optString("siteId"))
                || !"MANGA".equals(manga.optString("type"))) {
            throw new IOException("Откройте произведение для обновления данных синхронизации");
        }

        JSONObject elementId = new JSONObject()
                .put("externalId", manga.getLong("externalId"))
                .put("siteId", "1")
                .put("type", "MANGA");

        if (!guard.valid()) throw new IOException("Состояние изменилось");
        JSONObject work = transport.read(elementId);
        String remote = resume(work);
        String local = state.optString("local");
        // An empty remote skips this check, so a missing bookmark never blocks sync.
        if (!remote.isEmpty() && !SyncPolicy.work(remote).equals(state.getString("work"))) {
            throw new IOException("Сайт вернул закладку другого произведения");
        }

        SyncPolicy.Action action = SyncPolicy.decide(state.optBoolean("dirty"), state.optBoolean("baselineKnown"),
                state.optString("baseline"), local, remote);
        JSONObject result = new JSONObject().put("remote", remote).put("action", action.name());
        // Any action other than SEND_LOCAL returns at once with the remote position and the action
        // name, and nothing is written.
        if (action != SyncPolicy.Action.SEND_LOCAL) return result;

        if (!guard.valid()) throw new IOException("Состояние изменилось");
        String normalizedLocal = SyncPolicy.position(local);
        // The page is the number after the last "#page=" in the normalized local position; for
        // example, "#page=4" gives 4, and in a five-page chapter only 0 to 4 pass.
        int page = Integer.parseInt(normalizedLocal.substring(normalizedLocal.lastIndexOf("#page=") + 6));
        JSONObject chapter = state.getJSONObject("chapter");
        int pageCount = chapter.getJSONArray("pages").length();
        if (page < 0 || page >= pageCount || !SyncPolicy.work(local).equals(state.getString("work"))) {
            throw new IOException("Некорректная локальная позиция");
        }
        JSONObject meta = chapter.optJSONObject("syncMeta");
        // The body sends vol and num from syncMeta, so the meta must exist, carry both and belong
        // to the same externalId.
        if (meta == null || meta.optLong("externalId") != manga.getLong("externalId") || !meta.has("vol") || !meta.has("num")) {
            throw new IOException("Обновите данные скачанной главы");
        }
        // Keeps the site's current status, uses WATCHING when none was read, and turns FULL_DELETE
        // and RATED into WATCHING.
        String status = work == null ? "WATCHING" : work.optString("status", "WATCHING");
        if (status.equals("FULL_DELETE") || status.equals("RATED")) status = "WATCHING";
        JSONObject body = new JSONObject()
                .put("elementId", elementId)
                .put("status", status)
                .put("vol", meta.getDouble("vol"))
                .put("num", meta.getDouble("num"))
                .put("page", page)
                .put("chapterChange", false);
        transport.save(body);
        // Up to three rereads, each after a guard check; the first one whose resume equals
        // normalizedLocal returns ACKNOWLEDGE with the confirmed position.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (!guard.valid()) throw new IOException("Состояние изменилось; запись будет сверена повторно");
            String confirmed = resume(transport.read(elementId));
            if (normalizedLocal.equals(confirmed)) return result.put("remote", confirmed).put("action", "ACKNOWLEDGE");
        }
        throw new IOException("Сайт пока не подтвердил позицию; она сохранена в очереди");
    }
}
