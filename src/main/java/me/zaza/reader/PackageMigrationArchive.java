/*
 * Restores the migration bundle that the legacy installation hands over as a ZIP stream. Its first
 * entry is manifest.json (format PackageMigration.FORMAT, version PackageMigration.VERSION and
 * needsStorageRegrant, set when the legacy app kept content in external folders whose Android
 * grants do not carry over). Then come backup.json, a BackupData backup of the records and
 * settings, and copies of the legacy files folders: chapters/<id>/…, content-text/<id>.json,
 * content-mixed/<id>/… and covers/<id>.jpg. Entries are written to a staging folder first. Only
 * when the whole stream has been read and backup.json parses are the items moved into place,
 * skipping any that already exist, and the records applied through BackupData.restore. Every copy
 * loop checks thread interruption, so closing the screen cancels the restore.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class PackageMigrationArchive {
    /** Names start with a letter or digit, so "." and ".." cannot leave the staging folder. */
    private static final String NAME = "[A-Za-z0-9][A-Za-z0-9._-]{0,63}";
    private static final String ENTRY = "chapters/[a-f0-9]{64}/" + NAME
            + "|content-text/[a-f0-9]{64}\\.json"
            + "|content-mixed/[a-f0-9]{64}/" + NAME
            + "|covers/[a-f0-9]{64}\\.jpg";

    private PackageMigrationArchive() {}

    static Result restore(Context context, InputStream input) throws Exception {
        Context app = context.getApplicationContext();
        File files = app.getFilesDir();
        File staging = new File(files, "migration-restore-" + UUID.randomUUID());
        try {
            ZipInputStream zip = new ZipInputStream(input);
            ZipEntry first = zip.getNextEntry();
            if (first == null || !"manifest.json".equals(first.getName())) {
                throw new IOException("Некорректный пакет переноса");
            }
            JSONObject manifest = new JSONObject(
                    new String(read(zip, 1024 * 1024), StandardCharsets.UTF_8));
            if (!PackageMigration.FORMAT.equals(manifest.optString("format"))
                    || manifest.optInt("version") != PackageMigration.VERSION) {
                throw new IOException("Неподдерживаемый пакет переноса");
            }
            byte[] backupBytes = null;
            long total = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if ("backup.json".equals(name) && backupBytes == null) {
                    backupBytes = read(zip, BackupData.LIMIT);
                    continue;
                }
                if (!name.matches(ENTRY)) throw new IOException("Недопустимый файл в пакете переноса: " + name);
                File target = new File(staging, name);
                if (target.exists()) throw new IOException("Повторяющийся файл в пакете переноса: " + name);
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("Не удалось подготовить перенос");
                }
                try (FileOutputStream out = new FileOutputStream(target)) {
                    // 35 MiB per file, as for a page of a full backup.
                    total += ChapterStorage.copy(zip, out, ChapterStorage.PAGE_LIMIT);
                    out.getFD().sync();
                }
                if (total > FullBackupArchive.MAX_ARCHIVE_BYTES) {
                    throw new IOException("Пакет переноса превышает допустимый размер");
                }
            }
            if (backupBytes == null) throw new IOException("В пакете переноса нет backup.json");
            JSONObject backup;
            try {
                backup = BackupData.parse(new ByteArrayInputStream(backupBytes));
            } finally {
                Arrays.fill(backupBytes, (byte) 0);
            }
            // Every folder item is checked before any is moved, so an incomplete chapter leaves
            // this installation unchanged.
            complete(staging, "chapters", "chapter.json");
            complete(staging, "content-mixed", "content.json");
            int imageChapters = place(staging, files, "chapters");
            int textChapters = place(staging, files, "content-text");
            int mixedChapters = place(staging, files, "content-mixed");
            int covers = place(staging, files, "covers");
            int records = BackupData.restore(app, backup);
            return new Result(records, imageChapters, textChapters, mixedChapters, covers,
                    manifest.optBoolean("needsStorageRegrant"));
        } finally {
            FullBackupArchive.remove(staging);
        }
    }

    private static void complete(File staging, String folder, String required) throws IOException {
        File[] items = new File(staging, folder).listFiles();
        if (items == null) return;
        for (File item : items) {
            if (!new File(item, required).isFile()) {
                throw new IOException("Неполная глава в пакете переноса: " + item.getName());
            }
        }
    }

    /** Moves each staged item of folder into files/folder unless it already exists there. */
    private static int place(File staging, File files, String folder) throws IOException {
        File[] items = new File(staging, folder).listFiles();
        if (items == null) return 0;
        File root = new File(files, folder);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Не удалось подготовить перенос");
        int placed = 0;
        for (File item : items) {
            File target = new File(root, item.getName());
            if (target.exists()) continue;
            if (!item.renameTo(target)) {
                throw new IOException("Не удалось перенести " + folder + "/" + item.getName());
            }
            placed++;
        }
        return placed;
    }

    private static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChapterStorage.copy(input, out, maxBytes);
        return out.toByteArray();
    }

    /**
     * Counts from one migration: records applied, image, text and mixed chapters and covers moved
     * into place, and whether external folders must be granted again.
     */
    static final class Result {
        final int records;
        final int imageChapters;
        final int textChapters;
        final int mixedChapters;
        final int covers;
        final boolean needsStorageRegrant;

        Result(int records, int imageChapters, int textChapters, int mixedChapters, int covers,
               boolean needsStorageRegrant) {
            this.records = records;
            this.imageChapters = imageChapters;
            this.textChapters = textChapters;
            this.mixedChapters = mixedChapters;
            this.covers = covers;
            this.needsStorageRegrant = needsStorageRegrant;
        }
    }
}
