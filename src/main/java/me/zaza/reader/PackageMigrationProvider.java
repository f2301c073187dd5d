/*
 * Hands this installation's data to the new installation, where PackageMigrationActivity asks for
 * it. The manifest exports it under PackageMigration.AUTHORITY behind the signature permission
 * PackageMigration.PERMISSION, so only an app signed with the same certificate reaches it.
 * "/status" answers one row: ready (1 when there is anything to move), this installation's
 * versionName and versionCode, records (the LocalState records in backup.json) and content (the
 * saved image, text and mixed chapters). "/bundle" opens the ZIP that
 * PackageMigrationArchive.restore reads: manifest.json, backup.json from BackupData, the image
 * chapters as FullBackupArchive writes them, then the content-text, content-mixed and covers
 * files. Any other URI or call is refused.
 */
package me.zaza.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class PackageMigrationProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    private static void require(Uri uri, String path) {
        if (!path.equals(uri.getPath())) throw new IllegalArgumentException("Unknown migration URI");
    }

    /** The columns come in the activity's order, whatever projection is passed. */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String sort) {
        require(uri, "/status");
        Context context = getContext();
        try {
            byte[] backup = BackupData.create(context);
            int records;
            try {
                records = new JSONObject(new String(backup, StandardCharsets.UTF_8))
                        .getJSONObject("records").length();
            } finally {
                Arrays.fill(backup, (byte) 0);
            }
            int content = new ChapterStore(context).list().size()
                    + new TextContentStore(context).list().size()
                    + new MixedContentStore(context).list().size();
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {"ready", "versionName", "versionCode", "records", "content"});
            cursor.addRow(new Object[] {records + content > 0 ? 1 : 0,
                    InstalledVersion.name(context), InstalledVersion.code(context),
                    records, content});
            return cursor;
        } catch (Exception error) {
            throw new IllegalStateException("Migration status unavailable", error);
        }
    }

    /**
     * The bundle is built whole in a cache file before it is handed over; the file is unlinked at
     * once, and the open descriptor keeps it readable until the reader closes it.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File bundle = null;
        try {
            require(uri, "/bundle");
            bundle = bundle(getContext().getApplicationContext());
            return ParcelFileDescriptor.open(bundle, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception error) {
            FileNotFoundException failure =
                    new FileNotFoundException("Migration bundle unavailable");
            failure.initCause(error);
            throw failure;
        } finally {
            if (bundle != null) bundle.delete();
        }
    }

    /**
     * Writes the entries in the order the restore reads them. needsStorageRegrant is set when a
     * saved chapter lives in a picked external folder: its pages still travel as plain files, but
     * the folder grant does not.
     */
    private static File bundle(Context app) throws Exception {
        ChapterStore chapters = new ChapterStore(app);
        List<JSONObject> stored = chapters.list();
        boolean external = false;
        for (JSONObject chapter : stored) {
            JSONObject storage = chapter.optJSONObject("storage");
            if (storage != null && storage.optBoolean("external")) external = true;
        }
        byte[] backup = BackupData.create(app);
        File archive = File.createTempFile("skazka-migration-", ".zip", app.getCacheDir());
        boolean complete = false;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            FullBackupArchive.write(zip, "manifest.json", new JSONObject()
                    .put("format", PackageMigration.FORMAT)
                    .put("version", PackageMigration.VERSION)
                    .put("needsStorageRegrant", external)
                    .toString().getBytes(StandardCharsets.UTF_8));
            FullBackupArchive.write(zip, "backup.json", backup);
            FullBackupArchive.writeChapters(app, chapters, stored, zip);
            TextContentStore texts = new TextContentStore(app);
            for (JSONObject text : texts.list()) {
                File file = texts.file(text.getString("id"));
                FullBackupArchive.write(zip, "content-text/" + file.getName(),
                        Files.readAllBytes(file.toPath()));
            }
            MixedContentStore mixed = new MixedContentStore(app);
            for (JSONObject item : mixed.list()) {
                File folder = mixed.folder(item.getString("id"));
                for (File file : folder.listFiles()) {
                    if (file.isFile()) FullBackupArchive.write(zip, "content-mixed/"
                            + folder.getName() + "/" + file.getName(),
                            Files.readAllBytes(file.toPath()));
                }
            }
            for (JSONObject work : new LocalState(app).all("work:")) {
                File cover = CoverLoader.saved(app, work.optString("url"));
                if (cover.isFile()) FullBackupArchive.write(zip, "covers/" + cover.getName(),
                        Files.readAllBytes(cover.toPath()));
            }
            zip.finish();
            complete = true;
            return archive;
        } finally {
            Arrays.fill(backup, (byte) 0);
            if (!complete) archive.delete();
        }
    }

    /** Neither caller asks for a type. */
    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
