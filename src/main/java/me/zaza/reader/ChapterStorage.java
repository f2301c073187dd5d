/*
 * Stores chapter pages and reads them back in three layouts, chosen by the chapter JSON's
 * "storage" object: loose legacy files (no storage object), one document per page in a user-picked
 * document tree ("images"), or a CBZ archive kept in app storage or copied into the tree ("cbz").
 * page() is the single read path, and create() uses it as its input, so any existing layout can be
 * rewritten into a new one. create() builds a storage object, verifies every byte it wrote and
 * deletes partial output on failure; discard() removes what a storage object points to.
 * workDirectory() keeps one folder per tree and work, remembered in the "download-directories"
 * preferences. Pages reads pages for display under ChapterStore.STORAGE_LOCK and keeps at most two
 * copies in its own cache folder.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterStorage {
    /**
     * Per-page byte cap of 35 MiB (36,700,160 bytes); copy() throws as soon as its running total
     * goes past it.
     */
    static final long PAGE_LIMIT = 35L * 1024 * 1024;
    /**
     * Sink used when bytes only need counting or hashing.
     */
    static final OutputStream DISCARD = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
        }
    };

    /**
     * A missing or unlisted "mime" gives "img", so "image/svg+xml" also becomes "img".
     */
    static String extension(JSONObject page) {
        String mime = page.optString("mime");
        return mime.equals("image/jpeg") ? "jpg" : mime.equals("image/png") ? "png" : mime.equals("image/webp") ? "webp" : mime.equals("image/gif") ? "gif" : mime.equals("image/avif") ? "avif" : "img";
    }

    /**
     * The writer and every reader build entry names here, so they always agree: index 0 of a PNG
     * page gives "0001.png", and index 9999 gives "10000." plus the extension, because the padding
     * only sets a minimum width.
     */
    static String entry(JSONObject chapter, int index) {
        return String.format(Locale.ROOT, "%04d.", index + 1) + extension(chapter.optJSONArray("pages").optJSONObject(index));
    }

    /**
     * createDocument needs a document URI as the parent, so the tree URI is turned into the
     * document URI of the tree's root.
     */
    static Uri directory(String tree) {
        Uri uri = Uri.parse(tree);
        return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
    }

    static InputStream uriIn(Context context, String uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(Uri.parse(uri));
        if (input == null) throw new IOException("Папка недоступна");
        return input;
    }

    static OutputStream uriOut(Context context, Uri uri) throws IOException {
        OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
        if (output == null) throw new IOException("Не удалось открыть файл для записи");
        return output;
    }

    /**
     * Checks for interruption after every chunk, so interrupting the worker thread cancels the
     * copy. The limit is tested before each write, so a chunk that crosses it is never written.
     * With full 32 KiB reads and a 35 MiB limit, the 1121st chunk throws and 35 MiB has been
     * written. Returns the number of bytes copied.
     */
    static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Операция отменена");
            total += read;
            if (total > limit) throw new IOException("Файл превышает допустимый размер");
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * The caller owns the returned stream and must close it. Legacy chapters read
     * pages[index].name under resolveFrom, "images" opens the stored page URI, and anything else
     * is treated as a CBZ.
     */
    static InputStream page(Context context, JSONObject chapter, File resolveFrom, int index) throws Exception {
        JSONObject storage = chapter.optJSONObject("storage");
        if (storage == null) return new FileInputStream(new File(resolveFrom, chapter.getJSONArray("pages").getJSONObject(index).getString("name")));
        if (storage.getString("type").equals("images")) {
            return uriIn(context, storage.getJSONArray("pages").getString(index));
        }
        String entryName = entry(chapter, index);
        ZipFile zip = null;
        ParcelFileDescriptor archiveFile = null;
        try {
            if (storage.optBoolean("external")) {
                archiveFile = context.getContentResolver().openFileDescriptor(Uri.parse(storage.getString("archive")), "r");
                if (archiveFile == null) throw new IOException("CBZ недоступен");
                // ZipFile needs a path, so the open descriptor is reached through procfs
                zip = new ZipFile("/proc/self/fd/" + archiveFile.getFd());
            } else zip = new ZipFile(new File(resolveFrom, storage.getString("archive")));
            // Looks the entry up directly instead of scanning the archive; a missing entry also
            // throws IOException, which sends it to the sequential fallback below.
            ZipEntry fast = zip.getEntry(entryName);
            if (fast == null) throw new IOException("В CBZ отсутствует страница");
            InputStream source = zip.getInputStream(fast);
            // Effectively final copies, so the anonymous stream can capture them.
            ZipFile archive = zip;
            ParcelFileDescriptor descriptor = archiveFile;
            return new FilterInputStream(source) {
                @Override
                public void close() throws java.io.IOException {
                    // Each close runs in a finally block, so a failure closing the entry stream or
                    // the zip still closes the rest.
                    try { super.close(); } finally { try { archive.close(); } finally { if (descriptor != null) descriptor.close(); } }
                }
            };
        } catch (IOException ignored) {
            // random access failed, fall back to scanning the archive sequentially
            if (zip != null) zip.close();
            if (archiveFile != null) archiveFile.close();
            // Reopens the same archive as a plain stream, from the URI if it is external or from
            // resolveFrom if not.
            InputStream raw = storage.optBoolean("external") ? uriIn(context, storage.getString("archive")) : new FileInputStream(new File(resolveFrom, storage.getString("archive")));
            ZipInputStream input = new ZipInputStream(raw);
            try {
                ZipEntry item;
                while ((item = input.getNextEntry()) != null) {
                    // Returns the ZipInputStream positioned at this entry's data, so the caller
                    // reads only this page; closing it also closes the raw stream.
                    if (item.getName().equals(entryName)) return input;
                }
                throw new IOException("В CBZ отсутствует страница");
            } catch (Exception error) {
                // The caller never receives the stream when the scan fails, so it is closed here
                // before rethrowing.
                input.close();
                throw error;
            }
        }
    }

    /**
     * Always closes input. The hash covers the whole stream, capped at the same 710 MiB that
     * create() allows when copying a CBZ.
     */
    static byte[] digest(InputStream input) throws Exception {
        try (InputStream closeable = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            copy(new DigestInputStream(closeable, digest), DISCARD, 710L * 1024 * 1024);
            return digest.digest();
        }
    }

    static String name(JSONObject chapter) {
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores. For example, workTitle "A/B", title "Ch 1" and id "0123456789abcdef" give
        // "A_B - Ch 1-0123456789ab".
        String value = (chapter.optString("workTitle") + " - " + chapter.optString("title")).replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
        if (value.length() > 70) value = value.substring(0, 70);
        return value + "-" + chapter.optString("id").substring(0, 12);
    }

    /**
     * Accepts only entries that appear exactly in page order with their expected names, each
     * non-empty and within PAGE_LIMIT, and nothing after the last page. An internal archive's name
     * is resolved against source.
     */
    static void verifyArchive(Context context, JSONObject chapter, JSONObject storage, File source) throws Exception {
        InputStream raw = storage.optBoolean("external") ? uriIn(context, storage.getString("archive")) : new FileInputStream(new File(source, storage.getString("archive")));
        try (ZipInputStream input = new ZipInputStream(raw)) {
            for (int index = 0; index < chapter.getJSONArray("pages").length(); index++) {
                ZipEntry item = input.getNextEntry();
                if (item == null || !entry(chapter, index).equals(item.getName())) throw new IOException("Неверный порядок страниц CBZ");
                if (copy(input, DISCARD, PAGE_LIMIT) < 1) throw new IOException("Пустая страница CBZ");
            }
            if (input.getNextEntry() != null) throw new IOException("Лишние файлы CBZ");
        }
    }

    /**
     * Synchronized, so concurrent downloads of the same work share one folder instead of each
     * creating its own. The preference key hashes the tree together with the work, so each pair
     * gets its own folder.
     */
    static synchronized Uri workDirectory(Context context, String tree, JSONObject chapter) throws Exception {
        String work = SyncPolicy.work(chapter.getString("url"));
        String treeHash = ChapterStore.id(tree + "|" + work);
        SharedPreferences preferences = context.getSharedPreferences("download-directories", Context.MODE_PRIVATE);
        String stored = preferences.getString(treeHash, "");
        if (!stored.isEmpty()) {
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(stored), new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                // A remembered URI is reused only while the provider still reports it as a
                // directory; a query failure or a missing row falls through and creates a new
                // folder, replacing the saved entry.
                if (cursor != null && cursor.moveToFirst() && DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0))) return Uri.parse(stored);
            } catch (Exception ignored) { }
        }
        String title = chapter.optString("workTitle").trim();
        // Tries the chapter's workTitle first, then the title saved for the work, then the last
        // path segment of the work URL.
        if (title.isEmpty()) title = new LocalState(context).get("work:" + work).optString("title");
        if (title.trim().isEmpty()) title = Uri.parse(work).getLastPathSegment();
        title = title.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
        if (title.length() > 100) title = title.substring(0, 100);
        // An empty name, "." or ".." is replaced with a fixed default folder name.
        if (title.isEmpty() || title.equals(".") || title.equals("..")) title = "Произведение";
        Uri directory = DocumentsContract.createDocument(context.getContentResolver(), directory(tree), DocumentsContract.Document.MIME_TYPE_DIR, title);
        if (directory == null) throw new IOException("Не удалось создать папку произведения");
        // commit() writes synchronously, so the mapping is saved before the folder is used.
        if (!preferences.edit().putString(treeHash, directory.toString()).commit()) throw new IOException("Не удалось сохранить папку произведения");
        return directory;
    }

    /**
     * Returns the new storage object, or null when loose images are requested without a tree. A
     * failure at any step deletes what this call created and rethrows the original error.
     */
    static JSONObject create(Context context, JSONObject chapter, File source, String tree, boolean archive) throws Exception {
        Uri directory = null, target = null;
        File temporary = null;
        try {
            JSONObject storage = new JSONObject();
            if (archive) {
                temporary = new File(source, "chapter-" + UUID.randomUUID() + ".cbz");
                // Pages come through page() from source, so the chapter's current layout serves as
                // the input.
                try (FileOutputStream output = new FileOutputStream(temporary); ZipOutputStream zip = new ZipOutputStream(output)) {
                    zip.setLevel(Deflater.BEST_SPEED);
                    for (int index = 0; index < chapter.getJSONArray("pages").length(); index++) {
                        zip.putNextEntry(new ZipEntry(entry(chapter, index)));
                        try (InputStream input = page(context, chapter, source, index)) {
                            copy(input, zip, PAGE_LIMIT);
                        }
                        zip.closeEntry();
                    }
                    zip.finish();
                    // Forces the archive to disk before verifyArchive reads it and the storage
                    // object names it.
                    output.getFD().sync();
                }
                storage.put("type", "cbz").put("external", false).put("archive", temporary.getName());
                verifyArchive(context, chapter, storage, source);
                // Without a tree, the temporary archive itself becomes the internal storage.
                if (tree.isEmpty()) return storage;
                Uri destination = workDirectory(context, tree, chapter);
                target = DocumentsContract.createDocument(context.getContentResolver(), destination, "application/vnd.comicbook+zip", name(chapter) + ".cbz");
                if (target == null) throw new IOException("Не удалось создать CBZ в выбранной папке");
                try (InputStream input = new FileInputStream(temporary); OutputStream output = uriOut(context, target)) {
                    copy(input, output, 710L * 1024 * 1024);
                }
                // Reading the target back through the resolver checks that the provider holds
                // exactly the bytes written to it.
                if (!Arrays.equals(digest(new FileInputStream(temporary)), digest(uriIn(context, target.toString())))) throw new IOException("Ошибка проверки сохранённого CBZ");
                // For a CBZ, container and archive are the same document, so discard() deletes the
                // archive itself.
                storage.put("external", true).put("archive", target.toString()).put("container", target.toString()).put("tree", tree);
                verifyArchive(context, chapter, storage, source);
                // The local copy is removed only after the external copy has passed both checks.
                temporary.delete();
                return storage;
            }
            if (tree.isEmpty()) return null;
            directory = DocumentsContract.createDocument(context.getContentResolver(), workDirectory(context, tree, chapter), DocumentsContract.Document.MIME_TYPE_DIR, name(chapter));
            if (directory == null) throw new IOException("Не удалось создать папку главы");
            storage.put("type", "images").put("external", true).put("container", directory.toString()).put("tree", tree);
            JSONArray names = new JSONArray();
            for (int index = 0; index < chapter.getJSONArray("pages").length(); index++) {
                Uri destination = DocumentsContract.createDocument(context.getContentResolver(), directory, chapter.getJSONArray("pages").getJSONObject(index).optString("mime", "application/octet-stream"), entry(chapter, index));
                if (destination == null) throw new IOException("Не удалось создать страницу");
                // before hashes the source as it is written and after hashes the read-back; the
                // length and both digests must match.
                MessageDigest before = MessageDigest.getInstance("SHA-256"), after = MessageDigest.getInstance("SHA-256");
                long written;
                try (InputStream input = new DigestInputStream(page(context, chapter, source, index), before); OutputStream output = uriOut(context, destination)) {
                    written = copy(input, output, PAGE_LIMIT);
                }
                try (InputStream input = new DigestInputStream(uriIn(context, destination.toString()), after)) {
                    if (copy(input, DISCARD, PAGE_LIMIT) != written || !Arrays.equals(before.digest(), after.digest())) throw new IOException("Ошибка проверки сохранённой страницы");
                }
                names.put(destination.toString());
            }
            storage.put("pages", names);
            return storage;
        } catch (Exception error) {
            // Deletion errors are swallowed so that the original failure is the one rethrown.
            if (target != null) try { DocumentsContract.deleteDocument(context.getContentResolver(), target); } catch (Exception ignored) { }
            if (directory != null) try { DocumentsContract.deleteDocument(context.getContentResolver(), directory); } catch (Exception ignored) { }
            if (temporary != null) temporary.delete();
            throw error;
        }
    }

    /**
     * Returns true only when the storage is gone. Legacy chapters delete only names of four digits
     * plus ".img", internal archives only the generated "chapter-….cbz" names, so other files
     * under source are never removed. An internal file that is already missing counts as removed.
     */
    static boolean discard(Context context, JSONObject chapter, File source) {
        JSONObject storage = chapter.optJSONObject("storage");
        if (storage == null) {
            JSONArray legacy = chapter.optJSONArray("pages");
            boolean removed = true;
            if (legacy != null) for (int index = 0; index < legacy.length(); index++) {
                String name = legacy.optJSONObject(index).optString("name");
                if (!name.matches("[0-9]{4}\\.img")) continue;
                File file = new File(source, name);
                if (file.exists() && !file.delete()) removed = false;
            }
            return removed;
        }
        if (storage.optBoolean("external")) {
            try {
                // Deletes the container, which is the chapter folder for "images" and the archive
                // for "cbz".
                return DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(storage.getString("container")));
            } catch (Exception ignored) {
                return false;
            }
        }
        String name = storage.optString("archive");
        if (name.matches("chapter-[0-9a-f-]+\\.cbz")) {
            File file = new File(source, name);
            return !file.exists() || file.delete();
        }
        return false;
    }

    /**
     * Page loader for reading. Each instance has its own random cache folder, and files is an
     * access-ordered map, so its first key is always the least recently used page.
     */
    static final class Pages implements AutoCloseable {
        final Context context;
        final File original;
        JSONObject chapter;
        final File cache;
        final LinkedHashMap<Integer, File> files = new LinkedHashMap<>(4, 0.75f, true);

        Pages(Context context, JSONObject chapter, File source) {
            this.context = context;
            this.chapter = chapter;
            original = source;
            cache = new File(context.getCacheDir(), "reader-" + UUID.randomUUID());
        }

        /**
         * Rereads chapter.json under the storage lock, so a layout changed by create() is picked
         * up; it is adopted only when the id matches, and read or parse errors keep the previous
         * copy. Because lookups refresh the order, loading 0, 1, 2 evicts 0, then get(1) followed
         * by get(3) evicts 2.
         */
        File get(int index) throws Exception {
            synchronized (ChapterStore.STORAGE_LOCK) {
                try {
                    JSONObject latest = new JSONObject(new String(Files.readAllBytes(new File(original, "chapter.json").toPath()), StandardCharsets.UTF_8));
                    if (latest.optString("id").equals(chapter.optString("id"))) chapter = latest;
                } catch (Exception ignored) { }
                File cached = files.get(index);
                if (cached != null) return cached;
                cache.mkdirs();
                File file = new File(cache, index + ".img");
                try (InputStream input = page(context, chapter, original, index); OutputStream output = new FileOutputStream(file)) {
                    copy(input, output, PAGE_LIMIT);
                } catch (Exception error) {
                    // Removes a partial copy so later calls never return a truncated file.
                    file.delete();
                    throw error;
                }
                files.put(index, file);
                // keep only the two most recently used pages on disk
                while (files.size() > 2) {
                    Integer eldest = files.keySet().iterator().next();
                    files.remove(eldest).delete();
                }
                return file;
            }
        }

        @Override
        public void close() {
            // Deletes the cached files first, because the folder can be deleted only once it is
            // empty.
            for (File file : files.values()) file.delete();
            files.clear();
            cache.delete();
        }
    }
}
