/*
 * Builds and restores a full backup as a ZIP holding backup.json from BackupData, a manifest.json
 * listing chapters, and, per chapter, a chapter.json plus numbered page files. create streams
 * these into a temp file in the cache directory through a byte-counting stream, and deletes the
 * file if any step fails. restoreEncrypted decrypts to a temp file and passes it to restoreZip.
 * restoreZip checks the manifest, moves each chapter not already present into place through a
 * staging folder, and only then applies the parsed backup records. Every copy loop checks thread
 * interruption, so a running backup or restore can be cancelled.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FullBackupArchive {
    static final String FORMAT = "skazka-hub-full-backup";
    static final int VERSION = 1;
    /**
     * 8 × 1024³ = 8,589,934,592 bytes; the L suffix keeps the product in long arithmetic, where
     * int would overflow.
     */
    static final long MAX_ARCHIVE_BYTES = 8L * 1024 * 1024 * 1024;

    private FullBackupArchive() {}

    static File create(Context context) throws Exception {
        Context app = context.getApplicationContext();
        ChapterStore store = new ChapterStore(app);
        List<JSONObject> stored = store.list();
        // These bytes are zeroed in the outer finally whether or not the archive is completed.
        byte[] backupBytes = BackupData.create(app);
        File archive = File.createTempFile("skazka-full-", ".zip", app.getCacheDir());
        boolean complete = false;
        try {
            try (FileOutputStream fileOut = new FileOutputStream(archive);
                 LimitedOutputStream limited = new LimitedOutputStream(fileOut, MAX_ARCHIVE_BYTES);
                 ZipOutputStream zip = new ZipOutputStream(limited)) {
                // Entries are stored uncompressed, so archive size follows input size closely and
                // the byte caps below bound the result.
                zip.setLevel(Deflater.NO_COMPRESSION);
                write(zip, "backup.json", backupBytes);

                JSONArray entries = new JSONArray();
                for (JSONObject chapter : stored) {
                    String id = chapter.optString("id");
                    // Only ids of exactly 64 lowercase hex characters are kept, and the page loop
                    // below applies the same test, so the manifest and the chapter entries list
                    // the same chapters.
                    if (!id.matches("[a-f0-9]{64}")) {
                        continue;
                    }
                    entries.put(new JSONObject().put("id", id)
                            .put("url", chapter.optString("url"))
                            .put("title", chapter.optString("title"))
                            .put("pages", chapter.optJSONArray("pages") == null
                                    ? 0
                                    : chapter.optJSONArray("pages").length())
                            .put("bytes", chapter.optLong("bytes")));
                }
                write(zip, "manifest.json", new JSONObject()
                        .put("format", FORMAT)
                        .put("version", VERSION)
                        .put("created", System.currentTimeMillis())
                        .put("chapters", entries)
                        .toString().getBytes(StandardCharsets.UTF_8));

                writeChapters(app, store, stored, zip);
                // finish writes the central directory before the descriptor is synced, so the
                // synced file is a complete ZIP.
                zip.finish();
                fileOut.getFD().sync();
                if (archive.length() > MAX_ARCHIVE_BYTES) {
                    throw new IOException("Полная резервная копия превышает допустимый размер");
                }
                // Setting complete only after every check keeps the file; any earlier exit deletes
                // it.
                complete = true;
                return archive;
            }
        } finally {
            Arrays.fill(backupBytes, (byte) 0);
            if (!complete) {
                archive.delete();
            }
        }
    }

    /**
     * Writes chapters/<id>/chapter.json and the numbered pages of every listed chapter. Pages are
     * read through ChapterStorage.page, so a chapter kept as a CBZ or in a picked folder comes out
     * as plain 0000.img files, and its chapter.json loses the "storage" entry. The package
     * migration bundle writes its chapters here too.
     */
    static void writeChapters(Context app, ChapterStore store, List<JSONObject> stored,
                              ZipOutputStream zip) throws Exception {
        // A chapter that fails validateChapter throws here and aborts the whole archive rather
        // than being skipped.
        for (JSONObject listed : stored) {
            // Interruption is checked once per chapter here and again for every buffer inside
            // copy.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Полное резервное копирование отменено");
            }
            String id = listed.optString("id");
            if (!id.matches("[a-f0-9]{64}")) {
                continue;
            }
            File folder = store.folder(id);
            // Re-parsing the text gives a separate object, so removing "storage" leaves the listed
            // entry intact; validateChapter rejects a "storage" key, so it must be removed first.
            // The untouched listed entry is still what ChapterStorage.page receives.
            JSONObject chapter = new JSONObject(listed.toString());
            chapter.remove("storage");
            validateChapter(chapter, id);
            write(zip, "chapters/" + id + "/chapter.json",
                    chapter.toString().getBytes(StandardCharsets.UTF_8));
            JSONArray pages = chapter.getJSONArray("pages");
            long chapterBytes = 0;
            // All pages of one chapter are read while holding ChapterStore.STORAGE_LOCK.
            synchronized (ChapterStore.STORAGE_LOCK) {
                for (int page = 0; page < pages.length(); page++) {
                    // Page index 7 becomes "0007.img"; with at most 1,000 pages, four digits
                    // always suffice.
                    String pageName = String.format(Locale.ROOT, "%04d.img", page);
                    ZipEntry entry = new ZipEntry("chapters/" + id + "/" + pageName);
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    try (InputStream input = ChapterStorage.page(app, listed, folder, page)) {
                        // 734,003,200 below is 700 × 1024 × 1024 bytes per chapter.
                        long copied = copy(input, zip, ChapterStorage.PAGE_LIMIT);
                        if (copied < 1) {
                            throw new IOException("Пустая страница в полной копии");
                        }
                        chapterBytes += copied;
                        if (chapterBytes > 734003200L) {
                            throw new IOException("Глава превышает лимит 700 МБ");
                        }
                    } finally {
                        // The entry is closed even when the copy throws; the caller then
                        // deletes the partial archive.
                        zip.closeEntry();
                    }
                }
            }
        }
    }

    static Result restoreEncrypted(Context context, File encrypted,
                                   String recoveryKey) throws Exception {
        // The decrypted ZIP is capped at MAX_ARCHIVE_BYTES and is deleted in the finally below,
        // whether the restore succeeds or throws.
        File zip = BackupCrypto.decryptToFile(encrypted, recoveryKey,
                context.getCacheDir(), MAX_ARCHIVE_BYTES);
        try {
            return restoreZip(context, zip);
        } finally {
            zip.delete();
        }
    }

    static Result restoreZip(Context context, File archive) throws Exception {
        Context app = context.getApplicationContext();
        ChapterStore store = new ChapterStore(app);
        try (ZipFile zip = new ZipFile(archive)) {
            JSONObject manifest = readJson(zip, "manifest.json", 1024 * 1024);
            if (!FORMAT.equals(manifest.optString("format"))
                    || manifest.optInt("version") != VERSION) {
                throw new IOException("Неподдерживаемая полная резервная копия");
            }
            JSONArray entries = manifest.optJSONArray("chapters");
            // The chapter list is capped at 10,000 entries; a missing list is an error, while an
            // empty one restores no chapters.
            if (entries == null || entries.length() > 10_000) {
                throw new IOException("Некорректный список глав в копии");
            }

            // backup.json is parsed before any chapter is touched, so a malformed record file
            // aborts with no files written; the records themselves are applied only after all
            // chapters.
            byte[] backupBytes = read(zip, "backup.json", BackupData.LIMIT);
            JSONObject backup;
            try {
                backup = BackupData.parse(new ByteArrayInputStream(backupBytes));
            } finally {
                Arrays.fill(backupBytes, (byte) 0);
            }

            int restored = 0;
            int skipped = 0;
            // The manifest decides what is restored; chapter entries in the ZIP that it does not
            // list are never read.
            for (int index = 0; index < entries.length(); index++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Восстановление отменено");
                }
                JSONObject expected = entries.optJSONObject(index);
                if (expected == null) {
                    throw new IOException("Некорректная запись главы");
                }
                String id = expected.optString("id");
                if (!id.matches("[a-f0-9]{64}")) {
                    throw new IOException("Некорректный ID главы");
                }
                JSONObject chapter = readJson(zip, "chapters/" + id + "/chapter.json", 2 * 1024 * 1024);
                validateChapter(chapter, id);
                File folder = store.folder(id);
                // A chapter whose chapter.json already exists locally is counted as skipped and
                // left unchanged.
                if (new File(folder, "chapter.json").isFile()) {
                    skipped++;
                    continue;
                }
                // A random suffix gives each attempt its own sibling folder, so pages are written
                // away from the live chapter folder until the final rename.
                File staging = new File(folder.getParentFile(), id + ".restore-" + UUID.randomUUID());
                remove(staging);
                if (!staging.mkdirs()) {
                    throw new IOException("Не удалось подготовить восстановление главы");
                }
                try {
                    JSONArray pages = chapter.getJSONArray("pages");
                    long chapterBytes = 0;
                    for (int page = 0; page < pages.length(); page++) {
                        String pageName = String.format(Locale.ROOT, "%04d.img", page);
                        ZipEntry pageEntry = require(zip, "chapters/" + id + "/" + pageName);
                        // getSize returns -1 when the size is unknown, which passes this check;
                        // copy still enforces the same cap while streaming.
                        if (pageEntry.getSize() > ChapterStorage.PAGE_LIMIT) {
                            throw new IOException("Страница превышает лимит");
                        }
                        File target = new File(staging, pageName);
                        try (InputStream source = zip.getInputStream(pageEntry);
                             FileOutputStream out = new FileOutputStream(target)) {
                            long copied = copy(source, out, ChapterStorage.PAGE_LIMIT);
                            if (copied < 1) {
                                throw new IOException("Пустая страница в полной копии");
                            }
                            chapterBytes += copied;
                            if (chapterBytes > 734003200L) {
                                throw new IOException("Глава превышает лимит 700 МБ");
                            }
                            // Each page is synced before chapter.json is written and the folder is
                            // renamed into place.
                            out.getFD().sync();
                        }
                    }
                    Files.write(new File(staging, "chapter.json").toPath(),
                            chapter.toString().getBytes(StandardCharsets.UTF_8));
                    // A folder without chapter.json (which was not skipped above) also fails here,
                    // ending the restore with an error.
                    if (folder.exists()) {
                        throw new IOException("Глава появилась во время восстановления");
                    }
                    // After a successful rename the staging path no longer exists, so the
                    // finally's remove does nothing; on failure it deletes the partial pages.
                    if (!staging.renameTo(folder)) {
                        throw new IOException("Не удалось завершить восстановление главы");
                    }
                    restored++;
                } finally {
                    remove(staging);
                }
            }
            // Closing early releases the archive before records are applied; the
            // try-with-resources closes it a second time.
            zip.close();
            // If a later chapter throws, chapters already renamed into place stay, but no records
            // are applied.
            int records = BackupData.restore(app, backup);
            return new Result(records, restored, skipped);
        }
    }

    /**
     * The chapter passes only if its id field equals id, its url passes UrlPolicy.site, and the id
     * derived from UrlPolicy.chapterUrl of that url equals id.
     */
    private static void validateChapter(JSONObject chapter, String id) throws Exception {
        if (!id.equals(chapter.optString("id"))
                || !UrlPolicy.site(chapter.optString("url"))
                || !id.equals(ChapterStore.id(UrlPolicy.chapterUrl(chapter.optString("url"))))) {
            throw new IOException("Некорректные данные главы");
        }
        JSONArray pages = chapter.optJSONArray("pages");
        // A chapter must list between 1 and 1,000 pages.
        if (pages == null || pages.length() < 1 || pages.length() > 1_000) {
            throw new IOException("Некорректное количество страниц");
        }
        if (chapter.has("storage")) {
            throw new IOException("Полная копия содержит небезопасную ссылку на внешнее хранилище");
        }
        for (int page = 0; page < pages.length(); page++) {
            JSONObject entry = pages.optJSONObject(page);
            // Page i must be named exactly as its index formats, e.g. the third entry must be
            // "0002.img", and have positive width and height.
            if (entry == null
                    || !String.format(Locale.ROOT, "%04d.img", page).equals(entry.optString("name"))
                    || entry.optInt("width") < 1 || entry.optInt("height") < 1) {
                throw new IOException("Некорректная страница главы");
            }
        }
    }

    private static ZipEntry require(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory()) {
            throw new IOException("В полной копии отсутствует " + name);
        }
        return entry;
    }

    private static JSONObject readJson(ZipFile zip, String name, int maxBytes)
            throws Exception {
        return new JSONObject(new String(read(zip, name, maxBytes), StandardCharsets.UTF_8));
    }

    /**
     * The declared size gives an early rejection; copy enforces maxBytes while streaming, which
     * covers entries whose size is unknown or wrong.
     */
    private static byte[] read(ZipFile zip, String name, int maxBytes) throws Exception {
        ZipEntry entry = require(zip, name);
        if (entry.getSize() > maxBytes) {
            throw new IOException("Запись полной копии слишком большая");
        }
        try (InputStream input = zip.getInputStream(entry);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(input, out, maxBytes);
            return out.toByteArray();
        }
    }

    static void write(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed zero timestamp is written for every entry.
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Returns the total byte count. The cap is checked before each write, so output never receives
     * more than maxBytes; with a cap of 100, reads of 64 and 64 give 128 and throw with only 64
     * written.
     */
    private static long copy(InputStream input, OutputStream output, long maxBytes)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Операция отменена");
            }
            total += read;
            if (total > maxBytes) {
                throw new IOException("Данные полной копии превышают лимит");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Deletes depth first, since a directory must be empty before delete succeeds; failed
     * deletions are ignored.
     */
    static void remove(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) remove(child);
        }
        file.delete();
    }

    /**
     * Counts from one restore: records applied by BackupData.restore, chapters moved into place,
     * and chapters skipped because they already existed.
     */
    static final class Result {
        final int recordsAdded;
        final int chaptersRestored;
        final int chaptersSkipped;
        Result(int records, int restored, int skipped) {
            recordsAdded = records;
            chaptersRestored = restored;
            chaptersSkipped = skipped;
        }
        String summary() {
            return "Добавлено записей: " + recordsAdded
                    + " · глав восстановлено: " + chaptersRestored
                    + " · уже были: " + chaptersSkipped;
        }
    }

    /**
     * Counts bytes passed to the wrapped stream and throws before any write that would take the
     * total past limit, so the file never grows beyond it.
     */
    private static final class LimitedOutputStream
            extends FilterOutputStream {
        final long limit;
        long count;

        LimitedOutputStream(OutputStream output, long limit) {
            super(output);
            this.limit = limit;
        }

        void ensure(long bytes) throws IOException {
            // A negative length is rejected as well; with count at limit − 10, a 64 KiB write
            // throws and nothing is written.
            if (bytes < 0 || count + bytes > limit) {
                throw new IOException("Полная резервная копия превышает допустимый размер");
            }
        }

        @Override public void write(int value) throws IOException {
            ensure(1);
            out.write(value);
            count++;
        }

        /**
         * Overriding the array form is needed because FilterOutputStream's default writes byte by
         * byte; write(byte[]) reaches this method, so every path is counted.
         */
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            ensure(length);
            out.write(buffer, offset, length);
            count += length;
        }
    }
}
