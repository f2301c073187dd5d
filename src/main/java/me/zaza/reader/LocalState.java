/*
 * Keeps the app's local state as JSON objects under string keys in one SQLite table, in a database
 * shared by the whole process. Every read and write goes through the static LOCK, and listeners
 * are told the key of each changed record. Writes to "history:" or "sync:" keys also schedule
 * ReadingRetention. On top of the plain key-value calls sit read-modify-write helpers for library
 * works, per-account reading positions and fetched catalogs. The first instance for a database
 * copies string values from the older preferences file, once.
 */
package me.zaza.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalState {
    /**
     * Receives the key of each record that was written or deleted, including keys that did not
     * exist before.
     */
    interface Listener {
        void onChanged(String key);
    }

    /**
     * Guards every database access and every read-modify-write. Java monitors are reentrant, so
     * helpers holding it can call get and put, which take it again.
     */
    static final Object LOCK = new Object();
    /**
     * Copy-on-write, so a listener may register or unregister while a notification is running
     * without breaking the loop.
     */
    static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Maps a database file path to the one helper for that file, so all LocalState instances share
     * its connections.
     */
    static final Map<String, StateDb> DATABASES = new HashMap<>();
    static final class StateDb extends SQLiteOpenHelper {
        /**
         * Write-ahead logging lets reads go on while a write transaction is open.
         */
        StateDb(Context context) {
            super(context, "reader-state-v2.db", null, 1);
            setWriteAheadLoggingEnabled(true);
        }
        @Override public void onCreate(SQLiteDatabase database) {
            // Each record holds the JSON text and the time of its last write in milliseconds. The
            // meta table keeps markers such as the migration flag apart from the records.
            database.execSQL("CREATE TABLE records(" +
                    "k TEXT PRIMARY KEY NOT NULL," +
                    "v TEXT NOT NULL," +
                    "updated INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE meta(" +
                    "k TEXT PRIMARY KEY NOT NULL," +
                    "v TEXT NOT NULL)");
        }
        /**
         * The schema exists only in version 1. Any change of version number ends here and throws,
         * so the database cannot be opened.
         */
        @Override public void onUpgrade(
                SQLiteDatabase database, int oldVersion, int newVersion) {
            throw new IllegalStateException(
                    "Unsupported local state schema " + oldVersion + " -> " + newVersion);
        }

        /**
         * Returns null when the key is absent; get turns that into an empty object.
         */
        String value(String key) {
            try (Cursor cursor = getReadableDatabase().query(
                    "records", new String[]{"v"}, "k=?",
                    new String[]{key}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        boolean contains(String key) {
            try (Cursor cursor = getReadableDatabase().query(
                    "records", new String[]{"k"}, "k=?",
                    new String[]{key}, null, null, null, "1")) {
                return cursor.moveToFirst();
            }
        }

        /**
         * Replace on conflict overwrites an existing key and refreshes its timestamp. A negative
         * row id means the insert failed, and that is raised as an exception.
         */
        void put(String key, String value) {
            ContentValues row = new ContentValues();
            row.put("k", key);
            row.put("v", value);
            row.put("updated", System.currentTimeMillis());
            if (getWritableDatabase().insertWithOnConflict(
                    "records", null, row,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new IllegalStateException("Не удалось сохранить состояние");
            }
        }

        /**
         * All rows are written in one transaction and share one timestamp. A failed row throws
         * before the transaction is marked successful, so endTransaction rolls back the whole
         * batch.
         */
        void batch(Map<String, String> updates) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                long updated = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : updates.entrySet()) {
                    ContentValues row = new ContentValues();
                    row.put("k", entry.getKey());
                    row.put("v", entry.getValue());
                    row.put("updated", updated);
                    if (database.insertWithOnConflict(
                            "records", null, row,
                            SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                        throw new IllegalStateException(
                                "Не удалось сохранить страницу импорта");
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        int count() {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM records", null)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }

        /**
         * Deletes only the records. The meta table stays, so the legacy migration is not repeated
         * after a clear.
         */
        void clear() {
            getWritableDatabase().delete("records", null, null);
        }

        void remove(String key) {
            getWritableDatabase().delete("records", "k=?", new String[]{key});
        }

        /**
         * All keys are deleted in a single transaction; a key that is absent simply deletes
         * nothing.
         */
        void removeAll(Collection<String> keys) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (String key : keys) {
                    database.delete("records", "k=?", new String[]{key});
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * Returns the records sorted by key. With no prefixes every row is kept. With prefixes a
         * key must start with one of them: given "work:" and "sync:", "work:a" is kept and
         * "history:x" is dropped.
         */
        Map<String, String> scan(String... prefixes) {
            Map<String, String> values = new LinkedHashMap<>();
            try (Cursor cursor = getReadableDatabase().query(
                    "records", new String[]{"k", "v"}, null,
                    null, null, null, "k")) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    boolean wanted = prefixes == null || prefixes.length == 0;
                    for (String prefix : prefixes) {
                        if (key.startsWith(prefix)) {
                            wanted = true;
                            break;
                        }
                    }
                    if (wanted) values.put(key, cursor.getString(1));
                }
            }
            return values;
        }

        /**
         * Ignore on conflict keeps any record that already exists, so copied values never
         * overwrite newer state. Rows that fail are not checked.
         */
        void importMissing(Map<String, String> values) {
            if (values.isEmpty()) return;
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                long updated = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ContentValues row = new ContentValues();
                    row.put("k", entry.getKey());
                    row.put("v", entry.getValue());
                    row.put("updated", updated);
                    database.insertWithOnConflict(
                            "records", null, row,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * Returns an empty string for a missing marker, which never equals "done", so the
         * migration runs.
         */
        String meta(String key) {
            try (Cursor cursor = getReadableDatabase().query(
                    "meta", new String[]{"v"}, "k=?",
                    new String[]{key}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }

        void meta(String key, String value) {
            ContentValues row = new ContentValues();
            row.put("k", key);
            row.put("v", value);
            if (getWritableDatabase().insertWithOnConflict(
                    "meta", null, row,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new IllegalStateException(
                        "Не удалось завершить миграцию локальной базы");
            }
        }
    }

    final Context context;
    final StateDb store;

    /**
     * Looks up by absolute path and builds the helper on the application context, so no activity
     * is held by the shared map.
     */
    static StateDb database(Context context) {
        synchronized (LOCK) {
            String path = context.getDatabasePath("reader-state-v2.db")
                    .getAbsolutePath();
            StateDb database = DATABASES.get(path);
            if (database == null) {
                database = new StateDb(context.getApplicationContext());
                DATABASES.put(path, database);
            }
            return database;
        }
    }

    /**
     * Every construction calls migrateLegacy. After the first success it only reads the marker and
     * returns.
     */
    LocalState(Context context) {
        this.context = context.getApplicationContext();
        store = database(this.context);
        migrateLegacy();
    }

    void register(Listener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    void unregister(Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    /**
     * Runs each listener in turn. An exception from one listener is dropped, so the rest still get
     * the key and the write is not undone.
     */
    static void changed(String key) {
        for (Listener listener : LISTENERS) {
            try { listener.onChanged(key); } catch (Exception ignored) {}
        }
    }

    /**
     * Both a missing record and an unparsable one come back as a new empty object. Changes to the
     * returned object are kept only after put.
     */
    JSONObject get(String key) {
        synchronized (LOCK) {
            String value = store.value(key);
            try {
                return new JSONObject(value == null ? "{}" : value);
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }
    }

    boolean contains(String key) {
        synchronized (LOCK) {
            return store.contains(key);
        }
    }

    boolean isEmpty() {
        synchronized (LOCK) {
            return store.count() == 0;
        }
    }

    /**
     * The keys are collected before deleting, so every removed key can be reported. The notices go
     * out after the lock is released.
     */
    void clear() {
        Set<String> keys;
        synchronized (LOCK) {
            keys = new LinkedHashSet<>(store.scan().keySet());
            store.clear();
        }
        for (String key : keys) changed(key);
    }

    /**
     * Listeners are told only after the row is written. Under sync or history keys, retention
     * cleanup is also scheduled.
     */
    void put(String key, JSONObject value) {
        synchronized (LOCK) {
            store.put(key, value.toString());
        }
        changed(key);
        if (key.startsWith("history:") || key.startsWith("sync:")) {
            ReadingRetention.schedule(context);
        }
    }

    List<JSONObject> all(String prefix) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject value : entries(prefix).values()) out.add(value);
        return out;
    }

    /**
     * Rows whose text does not parse as a JSON object are skipped, so the map can hold fewer
     * entries than the table.
     */
    Map<String, JSONObject> entries(String... prefixes) {
        synchronized (LOCK) {
            Map<String, JSONObject> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : store.scan(prefixes).entrySet()) {
                try {
                    values.put(entry.getKey(), new JSONObject(entry.getValue()));
                } catch (Exception ignored) {}
            }
            return values;
        }
    }

    /**
     * Values are turned to text outside the lock, and the rows are written in one transaction.
     * Each key is notified once. Retention is scheduled once if any key starts with "sync:" or
     * "history:".
     */
    void batch(Map<String, JSONObject> entries) {
        if (entries.isEmpty()) return;
        Map<String, String> serialized = new LinkedHashMap<>();
        boolean syncChanged = false;
        for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
            serialized.put(entry.getKey(), entry.getValue().toString());
            syncChanged |= entry.getKey().startsWith("sync:")
                    || entry.getKey().startsWith("history:");
        }
        synchronized (LOCK) {
            store.batch(serialized);
        }
        for (String key : serialized.keySet()) {
            changed(key);
        }
        if (syncChanged) ReadingRetention.schedule(context);
    }

    /**
     * Listeners are notified even when the key did not exist.
     */
    void remove(String key) {
        synchronized (LOCK) {
            store.remove(key);
        }
        changed(key);
    }

    /**
     * An empty collection returns before touching the database. Every requested key is notified,
     * present or not.
     */
    void removeAll(Collection<String> keys) {
        if (keys.isEmpty()) return;
        synchronized (LOCK) {
            store.removeAll(keys);
        }
        for (String key : keys) changed(key);
    }

    /**
     * Reads, changes and writes the "work:" record under the lock, so it cannot interleave with
     * another helper's write. The record is marked as a library member and its hidden flag is
     * removed. addedAt is set only the first time.
     */
    void member(String url) {
        synchronized (LOCK) {
            try {
                JSONObject item = get("work:" + url);
                item.put("url", url)
                        .put("libraryMember", true)
                        .remove("hiddenFromLibrary");
                if (!item.has("addedAt")) {
                    item.put("addedAt", System.currentTimeMillis());
                }
                put("work:" + url, item);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds the key as "sync:" + account + ":" + SyncPolicy.work(url). Every URL that
     * SyncPolicy.work maps to the same work therefore shares one record.
     */
    String syncKey(String account, String url) {
        return "sync:" + account + ":" + SyncPolicy.work(url);
    }

    JSONObject sync(String account, String url) {
        return get(syncKey(account, url));
    }

    /**
     * Records a visual page as the account's local reading position. An empty account means
     * nothing is synced, so nothing is written.
     */
    void local(String account, JSONObject chapter, int visualPage) {
        if (account.isEmpty()) return;
        synchronized (LOCK) {
            try {
                String key = syncKey(account, chapter.getString("url"));
                JSONObject state = get(key);
                String token = SyncPolicy.position(
                        chapter.getString("url") + "#page=" + visualPage);
                // When the position token has not changed, nothing is written. This avoids raising
                // the revision and notifying listeners again.
                if (token.equals(state.optString("local"))) return;
                // Marks the record dirty and adds one to the revision, which starts from 0 when
                // absent, so stored revision 4 becomes 5.
                state.put("account", account)
                        .put("work", SyncPolicy.work(chapter.getString("url")))
                        .put("local", token)
                        .put("chapter", chapter)
                        .put("dirty", true)
                        .put("revision", state.optLong("revision") + 1)
                        .put("changedAt", System.currentTimeMillis());
                put(key, state);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Creates the sync record only when none exists, marked by the missing "account" field. It is
     * not marked dirty and its revision is left alone. Any failure, such as a chapter with no url,
     * is ignored.
     */
    void track(String account, JSONObject chapter) {
        if (account.isEmpty()) return;
        synchronized (LOCK) {
            try {
                String key = syncKey(account, chapter.getString("url"));
                JSONObject state = get(key);
                if (state.has("account")) return;
                state.put("account", account)
                        .put("work", SyncPolicy.work(chapter.getString("url")))
                        .put("chapter", chapter);
                put(key, state);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Merges a fetched catalog into the work record stored under its normalized URL and then
     * schedules ChapterAutoJob. Any exception drops the whole update without a trace, including a
     * catalog with no url.
     */
    void catalog(JSONObject catalog) {
        synchronized (LOCK) {
            try {
                String key = SyncPolicy.work(catalog.getString("url"));
                JSONObject stored = get("work:" + key);
                // A work first seen through a catalog is stored as not in the library. Adding it
                // takes member.
                if (!stored.has("url")) {
                    stored.put("libraryMember", false);
                }
                // Called before the new chapters are merged in, so ChapterUpdates.record sees the
                // chapter list as it was stored.
                ChapterUpdates.record(context, stored, catalog);
                // The title is taken from a non-blank workTitle, or else from title, or else from
                // the work key itself.
                String fetchedTitle = catalog.optString("workTitle").trim();
                String title = fetchedTitle.isEmpty()
                        ? catalog.optString("title", key) : fetchedTitle;
                stored.put("url", key).put("title", title);
                // Kind, cover and description are written only when the catalog has a usable
                // value, so missing fields leave stored ones in place. A cover must also pass
                // UrlPolicy.image.
                if (!catalog.optString("kind").isEmpty()) {
                    stored.put("kind", catalog.optString("kind"));
                }
                if (catalog.has("cover") && UrlPolicy.image(catalog.optString("cover"))) {
                    stored.put("cover", catalog.getString("cover"));
                }
                if (!catalog.optString("description").trim().isEmpty()) {
                    stored.put("description", catalog.optString("description"));
                }
                // An absent or empty chapter array leaves the stored chapters as they are.
                JSONArray incoming = catalog.optJSONArray("chapters");
                if (incoming != null && incoming.length() > 0) {
                    // Главы объединяются по ключу главы; новые записи заменяют
                    // сохранённые с тем же ключом.
                    Map<String, JSONObject> merged = new LinkedHashMap<>();
                    JSONArray existing = stored.optJSONArray("chapters");
                    if (existing != null) {
                        for (int i = 0; i < existing.length(); i++) {
                            JSONObject item = existing.optJSONObject(i);
                            if (item != null) {
                                merged.put(ZazaSource.chapterKey(item.optString("url")), item);
                            }
                        }
                    }
                    // Incoming chapters are put after the stored ones. A replaced key keeps its
                    // old place and a new key goes to the end: stored [A, B] and incoming [B', C]
                    // give [A, B', C].
                    for (int i = 0; i < incoming.length(); i++) {
                        JSONObject item = incoming.optJSONObject(i);
                        if (item != null) {
                            merged.put(ZazaSource.chapterKey(item.optString("url")), item);
                        }
                    }
                    JSONArray chapters = new JSONArray();
                    for (JSONObject item : merged.values()) {
                        chapters.put(item);
                    }
                    stored.put("chapters", chapters);
                }
                // syncMeta is replaced as a whole when present, never merged.
                JSONObject syncMeta = catalog.optJSONObject("syncMeta");
                if (syncMeta != null) stored.put("syncMeta", syncMeta);
                stored.put("updatedAt", System.currentTimeMillis());
                put("work:" + key, stored);
                ChapterAutoJob.schedule(context);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Copies the older preferences into the records once. Only string values are taken; other
     * types are skipped. The marker is written after the import, so if the import throws, it runs
     * again on the next construction.
     */
    void migrateLegacy() {
        synchronized (LOCK) {
            if ("done".equals(store.meta("legacy-reader-state-v1"))) return;
            SharedPreferences legacy = context.getSharedPreferences(
                    "reader-state-v1", Context.MODE_PRIVATE);
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                if (entry.getValue() instanceof String) {
                    values.put(entry.getKey(), (String) entry.getValue());
                }
            }
            // Existing records win over legacy values with the same key.
            store.importMissing(values);
            store.meta("legacy-reader-state-v1", "done");
        }
    }

}
