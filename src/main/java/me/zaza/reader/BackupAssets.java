/*
 * Packs saved covers and reading positions into a backup JSON object, checks that part of an
 * incoming backup, and writes it back. create walks the backup records, embedding each work's
 * saved cover as Base64 and each history entry's position from the MainActivity preferences.
 * validate rejects covers or positions that lack a matching record or fall outside allowed ranges.
 * restore writes covers and positions back, without overwriting covers already on disk or the
 * positions of works in the given set. Cover files and decoded covers share a 512 KiB limit.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

final class BackupAssets {
    static JSONObject create(Context context, JSONObject records) throws Exception {
        JSONObject covers = new JSONObject(), reader = new JSONObject();
        SharedPreferences preferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject item = records.getJSONObject(key);
            if (key.startsWith("work:")) {
                String work = key.substring(5); File cover = CoverLoader.saved(context, work);
                // When no saved cover exists yet, a cached copy in the cache covers folder, named
                // by ChapterStore.id of the cover URL, is first promoted to a saved cover so it
                // can be included; the bitmap is recycled even if storing fails.
                if (!cover.isFile() && UrlPolicy.image(item.optString("cover"))) {
                    Bitmap cached = CoverLoader.read(new File(new File(context.getCacheDir(), "covers"),
                            ChapterStore.id(item.optString("cover"))));
                    if (cached != null) { try { CoverLoader.store(context, work, cached); } finally { cached.recycle(); } }
                }
                if (cover.isFile()) {
                    byte[] bytes = Files.readAllBytes(cover.toPath());
                    // 512 * 1024 = 524288 bytes; the whole backup fails rather than dropping one
                    // cover.
                    if (bytes.length > 512 * 1024) throw new IOException("Обложка превышает допустимый размер");
                    covers.put(work, Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
            }
            else if (key.startsWith("history:")) {
                String work = key.substring(8);
                // The page preference wins, with the record's page as fallback; anchor, pan and
                // zoom are copied only when stored, so the getFloat defaults are never used.
                JSONObject position = new JSONObject().put("page", preferences.getInt("page:" + work, item.optInt("page")));
                for (String name : new String[]{"anchor", "pan", "zoom"})
                    if (preferences.contains(name + ":" + work))
                        position.put(name, preferences.getFloat(name + ":" + work, name.equals("zoom") ? 1f : 0f));
                reader.put(work, position);
            }
        }
        return new JSONObject().put("covers", covers).put("reader", reader);
    }

    static void validate(JSONObject document) throws Exception {
        JSONObject assets = document.getJSONObject("assets"), records = document.getJSONObject("records");
        JSONObject covers = assets.getJSONObject("covers"), reader = assets.getJSONObject("reader");
        for (Iterator<String> keys = covers.keys(); keys.hasNext(); ) {
            String work = keys.next();
            // Each cover must belong to a work record and be a string, stay within the size limit
            // after Base64 decoding and decode to a bitmap; that bitmap is only a check and is
            // recycled at once.
            if (!records.has("work:" + work) || !(covers.get(work) instanceof String))
                throw new IOException("Некорректная обложка");
            byte[] bytes = Base64.decode(covers.getString(work), Base64.NO_WRAP);
            if (bytes.length > 512 * 1024) throw new IOException("Слишком большая обложка");
            Bitmap bitmap = CoverLoader.decode(bytes); if (bitmap == null) throw new IOException("Повреждена обложка");
            bitmap.recycle();
        }
        for (Iterator<String> keys = reader.keys(); keys.hasNext(); ) {
            // Every position needs a history record and a page. Example: page 12 passes, page 3.5
            // fails as not whole, zoom 0.5 fails as below 1, and pan 1.2 fails as above 1.
            String work = keys.next(); if (!records.has("history:" + work)) throw new IOException("Позиция без истории");
            JSONObject position = reader.getJSONObject(work); if (!position.has("page")) throw new IOException("Отсутствует номер страницы");
            for (Iterator<String> names = position.keys(); names.hasNext(); ) {
                String name = names.next();
                Object value = position.get(name); if (!(value instanceof Number)) throw new IOException("Некорректная позиция");
                double number = ((Number) value).doubleValue();
                // Unknown keys are rejected as well as out-of-range values.
                if (!Double.isFinite(number) || (name.equals("page") ? number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number)
                        : name.equals("zoom") ? number < 1 || number > 4
                        : !(name.equals("anchor") || name.equals("pan")) || number < 0 || number > 1))
                    throw new IOException("Некорректная позиция");
            }
        }
    }

    static void restore(Context context, JSONObject document, Set<String> present) throws Exception {
        // Schema 1 documents end here, so nothing from assets is restored for them.
        if (document.optInt("schema") == 1) return;
        JSONObject assets = document.getJSONObject("assets"), covers = assets.getJSONObject("covers"), reader = assets.getJSONObject("reader");
        for (Iterator<String> keys = covers.keys(); keys.hasNext(); ) {
            // A saved cover that already reads as a bitmap is kept, and the backup copy is
            // skipped.
            String work = keys.next(); Bitmap bitmap = CoverLoader.read(CoverLoader.saved(context, work));
            if (bitmap != null) { bitmap.recycle(); continue; }
            bitmap = CoverLoader.decode(Base64.decode(covers.getString(work), Base64.NO_WRAP));
            try { CoverLoader.store(context, work, bitmap); } finally { bitmap.recycle(); }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = reader.keys(); keys.hasNext(); ) {
            // Works in present keep their current position; only the others are written.
            String work = keys.next(); if (present.contains(work)) continue;
            JSONObject position = reader.getJSONObject(work);
            editor.putInt("page:" + work, position.getInt("page"));
            for (String name : new String[]{"anchor", "pan", "zoom"})
                if (position.has(name)) editor.putFloat(name + ":" + work, (float) position.getDouble(name));
        }
        // commit rather than apply, so a failed write reaches the caller as an exception.
        if (!editor.commit()) throw new IOException("Не удалось восстановить позицию чтения");
    }
}
