/*
 * Builds, checks and restores a JSON backup of the reader's local records, downloaded chapter
 * lists, reading positions and a fixed set of preferences. create gathers records under
 * LocalState.LOCK, merges in chapters from ChapterStore and one chosen sync position per work,
 * adds assets, and serializes the result to UTF-8 capped at LIMIT. parse reads a stream under the
 * same cap and throws on any record key, URL or setting that fails its checks. restore runs its
 * argument back through parse and writes only keys not already stored, in one batch. It also
 * stages the settings under "restore:settings", and applySettings copies them into preferences,
 * dropping the staged record only after a successful commit.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupData {
    /**
     * 128 << 20 is 134,217,728 bytes, shared by the size check in create and the read loop in
     * parse.
     */
    static final int LIMIT = 128 << 20;
    /**
     * Only these keys are exported, checked and applied, and any other key is ignored everywhere.
     * A new integer setting also needs its range added to both parse and applySettings.
     */
    static final String[] SETTINGS = {"autoNextChapter", "pagedReader", "readerFitScreen", "readerCropEdges", "readerRtl", "readerPreload", "rememberWorkZoom", "keepScreen", "volumeScroll", "doubleTapZoom", "readerBrightness", "downloadThreads", "downloadWifiOnly", "downloadSound", "coverColumns", "textFontSizeSp", "textLineSpacingPct", "textMarginDp"};

    static byte[] create(Context context) throws Exception {
        synchronized (LocalState.LOCK) {
            LocalState state = new LocalState(context);
            JSONObject records = new JSONObject();
            JSONObject settings = new JSONObject();
            // Each record is rebuilt from its string form, so adding chapters below changes fresh
            // objects rather than the ones returned by state.
            for (Map.Entry<String, JSONObject> entry : state.entries("work:", "history:", "restored:").entrySet()) records.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
            for (JSONObject item : new ChapterStore(context).list()) {
                String work = SyncPolicy.work(item.optString("url"));
                // Chapters whose URL does not map to a valid work are left out of the backup.
                if (!ZazaSource.workUrl(work)) continue;
                // A chapter whose work has no stored record gets a minimal one, with its title
                // taken from workTitle and falling back to the chapter title.
                if (!records.has("work:" + work)) records.put("work:" + work, new JSONObject().put("url", work).put("title", item.optString("workTitle", item.optString("title"))));
                JSONObject recorded = records.getJSONObject("work:" + work);
                JSONArray chapters = recorded.optJSONArray("chapters");
                if (chapters == null) {
                    chapters = new JSONArray();
                    recorded.put("chapters", chapters);
                }
                boolean exists = false;
                for (int index = 0; index < chapters.length(); index++) {
                    JSONObject saved = chapters.optJSONObject(index);
                    // Duplicates are matched by chapterKey rather than raw URL, so two URLs with
                    // the same key add only one entry.
                    if (saved != null && ZazaSource.chapterKey(saved.optString("url")).equals(ZazaSource.chapterKey(item.optString("url")))) exists = true;
                }
                if (!exists) chapters.put(new JSONObject().put("url", item.optString("url")).put("title", item.optString("title")));
            }
            String account = new SessionStore(context).account();
            for (JSONObject book : state.all("work:")) {
                String url = book.optString("url");
                JSONObject progress = state.sync(account, url);
                // A dirty sync entry means the local position wins, otherwise the remote one. An
                // empty result writes nothing, and a non-empty one replaces any restored record
                // copied above.
                String position = progress.optString(progress.optBoolean("dirty") ? "local" : "remote");
                if (!position.isEmpty()) records.put("restored:" + url, new JSONObject().put("position", position));
            }
            Map<String, ?> preferences = AppSettings.prefs(context).getAll();
            for (String key : SETTINGS) if (preferences.containsKey(key)) settings.put(key, preferences.get(key));
            // Assets are built from the merged records, so they include the chapters added above.
            byte[] bytes = new JSONObject().put("format", "zaza-reader-backup").put("schema", 2).put("assets", BackupAssets.create(context, records)).put("created", System.currentTimeMillis()).put("records", records).put("settings", settings).toString().getBytes(StandardCharsets.UTF_8);
            // The limit is checked only after the whole JSON string is built.
            if (bytes.length > LIMIT) throw new IOException("Резервная копия слишком большая");
            return bytes;
        }
    }

    static JSONObject parse(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        for (int read; (read = input.read(data)) != -1; ) {
            // The check runs before writing, so the buffer never passes LIMIT. With 134,217,000
            // bytes held, a full 8192-byte read throws.
            if (output.size() + read > LIMIT) throw new IOException("Файл превышает 128 МБ");
            output.write(data, 0, read);
        }
        JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        // && binds tighter than ||, so this rejects a wrong format, or a schema that is neither 1
        // nor 2.
        if (!"zaza-reader-backup".equals(root.optString("format")) || root.optInt("schema") != 1 && root.optInt("schema") != 2) throw new IOException("Неподдерживаемая резервная копия");
        JSONObject records = root.getJSONObject("records");
        if (records.length() > 100000) throw new IOException("Слишком много записей");
        Iterator<String> record = records.keys();
        while (record.hasNext()) {
            String key = record.next();
            JSONObject value = records.getJSONObject(key);
            if (key.startsWith("work:")) {
                // substring(5) strips "work:"; the rest must be a valid work URL and equal the
                // record's url field.
                if (!ZazaSource.workUrl(key.substring(5)) || !key.substring(5).equals(value.optString("url"))) throw new IOException("Некорректное произведение");
            } else if (key.startsWith("history:")) {
                // The key after "history:" must equal ChapterStore.id of the url, and the work
                // field must equal the work derived from that url.
                if (!UrlPolicy.site(value.optString("url")) || !key.substring(8).equals(ChapterStore.id(value.optString("url"))) || !value.optString("work").equals(SyncPolicy.work(value.optString("url")))) throw new IOException("Некорректная история");
            } else if (key.startsWith("restored:")) {
                // The position must be a site URL belonging to the very work named after
                // "restored:".
                if (!ZazaSource.workUrl(key.substring(9)) || !UrlPolicy.site(value.optString("position")) || !key.substring(9).equals(SyncPolicy.work(value.optString("position")))) throw new IOException("Некорректный прогресс");
            } else throw new IOException("Недопустимые данные в копии");
        }
        JSONObject settings = root.getJSONObject("settings");
        for (String name : SETTINGS) if (settings.has(name)) {
            Object value = settings.get(name);
            // Integer settings must be Integer instances, so 2.0 or a Long fails. The ranges are:
            // brightness -1..100, columns 0 or 2..4, threads 1..7, font 12..36, spacing 100..200,
            // and the final branch, textMarginDp, 8..48. Every other listed key must be Boolean.
            boolean valid = name.equals("readerBrightness") || name.equals("downloadThreads") || name.equals("coverColumns") || name.equals("textFontSizeSp") || name.equals("textLineSpacingPct") || name.equals("textMarginDp") ? value instanceof Integer && (name.equals("readerBrightness") ? (int) value >= -1 && (int) value <= 100 : name.equals("coverColumns") ? (int) value == 0 || (int) value == 2 || (int) value == 3 || (int) value == 4 : name.equals("downloadThreads") ? (int) value >= 1 && (int) value <= 7 : name.equals("textFontSizeSp") ? (int) value >= 12 && (int) value <= 36 : name.equals("textLineSpacingPct") ? (int) value >= 100 && (int) value <= 200 : (int) value >= 8 && (int) value <= 48) : value instanceof Boolean;
            if (!valid) throw new IOException("Некорректные настройки");
        }
        // Schema 1 backups skip asset validation.
        if (root.optInt("schema") == 2) BackupAssets.validate(root);
        return root;
    }

    static int restore(Context context, JSONObject root) throws Exception {
        // Serializing and re-parsing gives an in-memory root the same checks as a file and yields
        // a private copy.
        JSONObject parsed = parse(new ByteArrayInputStream(root.toString().getBytes(StandardCharsets.UTF_8)));
        synchronized (LocalState.LOCK) {
            LocalState state = new LocalState(context);
            JSONObject records = parsed.getJSONObject("records");
            Set<String> present = new HashSet<>();
            // Ids of chapters already in history are passed to BackupAssets.restore.
            for (JSONObject item : state.all("history:")) present.add(ChapterStore.id(item.optString("url")));
            BackupAssets.restore(context, parsed, present);
            Map<String, JSONObject> batch = new LinkedHashMap<>();
            Iterator<String> keys = records.keys();
            int count = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // Existing keys are never overwritten, so local data wins over the backup.
                if (state.contains(key)) continue;
                JSONObject record = new JSONObject(records.getJSONObject(key).toString());
                if (key.startsWith("restored:")) {
                    String work = key.substring(9);
                    boolean read = false;
                    for (JSONObject item : state.all("history:")) if (work.equals(item.optString("work"))) read = true;
                    // A backed-up position is dropped once any history entry exists for that work.
                    if (read) continue;
                    // restoredAt lets restoredPosition tell whether the restore is newer than the
                    // last read.
                    record.put("restoredAt", System.currentTimeMillis());
                }
                batch.put(key, record);
                // The count covers records only, not the settings entry added below.
                count++;
            }
            // Settings are staged in the same batch, so they stay stored even if applying them
            // fails.
            batch.put("restore:settings", parsed.getJSONObject("settings"));
            state.batch(batch);
            applySettings(context);
            BackupJob.prefs(context).edit().putLong("lastRestoreSuccess", System.currentTimeMillis()).commit();
            return count;
        }
    }

    static String restoredPosition(LocalState state, String work, JSONObject chapter) {
        JSONObject restored = state.get("restored:" + work);
        String position = restored.optString("position");
        // Example: with restoredAt 2000 and readAt 1500 the restored position is returned. With
        // readAt 2500 it returns the chapter url plus "#page=" and its page, such as "#page=7".
        // With no chapter and no position the result is "".
        return !position.isEmpty() && (chapter == null || restored.optLong("restoredAt") > chapter.optLong("readAt")) ? position : chapter == null ? "" : chapter.optString("url") + "#page=" + chapter.optInt("page");
    }

    static void applySettings(Context context) throws Exception {
        LocalState state = new LocalState(context);
        // Returns at once when nothing is staged, so repeated calls do nothing.
        if (!state.contains("restore:settings")) return;
        JSONObject settings = state.get("restore:settings");
        SharedPreferences.Editor editor = AppSettings.prefs(context).edit();
        for (String name : SETTINGS) {
            Object value = settings.opt(name);
            if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
            else if (value instanceof Number) {
                int number = ((Number) value).intValue();
                // Any Number is accepted here and truncated by intValue. A value out of range is
                // skipped silently, unlike parse, which throws.
                boolean valid = name.equals("readerBrightness") && number >= -1 && number <= 100 || name.equals("downloadThreads") && number >= 1 && number <= 7 || name.equals("coverColumns") && (number == 0 || number == 2 || number == 3 || number == 4) || name.equals("textFontSizeSp") && number >= 12 && number <= 36 || name.equals("textLineSpacingPct") && number >= 100 && number <= 200 || name.equals("textMarginDp") && number >= 8 && number <= 48;
                if (valid) editor.putInt(name, number);
            }
        }
        if (!editor.commit()) throw new IOException("Настройки будут восстановлены при следующем запуске");
        // The staged record is removed only after commit succeeds, so a failed commit leaves it
        // for the next call.
        state.remove("restore:settings");
    }
}
