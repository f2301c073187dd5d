/*
 * Tests the backup jobs the way BackupUi runs them: plain, encrypted and full backups exported to a
 * picked file and imported back, a wrong Recovery Key and a cut file refused, the Recovery Key and
 * fingerprint rules, the storage folder with a chapter packed to CBZ and the backup folder with a
 * scheduled copy (both through the documents stand-in), the move through the migration bridge and
 * the migration APK hash check.
 */
package me.zaza.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;

import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import me.zaza.reader.stubs.DocumentsStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts from the application context with AndroidKeyStoreStandIn installed, so
 * BackupKeyStore can create and read a Recovery Key, and it builds its data through LocalState and
 * ChapterStore before running a job. Most tests save a work, export it, delete the work or chapter
 * files, then restore and check that the title or page bytes came back, which shows they came from
 * the copy. Background work on StorageUi.EXEC and BackupJob.EXEC is awaited by submitting an empty
 * task, and dialogs are driven through Screens and ShadowAlertDialog. Helpers write a one-page
 * chapter, build the folder picker's answer and truncate a file.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String WORK = "https://a.zazaza.me/test-work";
    private static final String CHAPTER = "https://a.zazaza.me/test-work/vol1/1";
    private static final String OTHER = "https://a.zazaza.me/other-work";
    private Context context;

    /**
     * Runs before every test; the keystore provider is put back each time because
     * recoveryKeyNormalisationAndFingerprint removes it and BackupKeyStore calls depend on it.
     */
    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void plainBackupRoundTrips() throws Exception {
        addWork();
        Uri uri = picked("copy.json");
        BackupJob.export(context, uri);
        // Deleting the work after export means the title checked at the end can only have come
        // back through restore.
        new LocalState(context).remove("work:" + WORK);
        JSONObject backup;
        // The exported file is read back through the content resolver, the same way a picked
        // document is opened.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            backup = BackupData.parse(in);
        }
        BackupData.restore(context, backup);
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
    }

    @Test public void encryptedBackupRoundTrips() throws Exception {
        // ensure runs first so a Recovery Key exists for secureExport to use and for get to return
        // below.
        new BackupKeyStore(context).ensure();
        addWork();
        Uri uri = picked("copy.skb");
        BackupJob.secureExport(context, uri);
        new LocalState(context).remove("work:" + WORK);
        // decrypt returns the plain backup bytes, which parse and restore then handle like a plain
        // copy.
        byte[] plain = BackupJob.decrypt(context, uri, new BackupKeyStore(context).get());
        BackupData.restore(context, BackupData.parse(new ByteArrayInputStream(plain)));
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
    }

    @Test public void fullBackupRoundTripsWithChapters() throws Exception {
        new BackupKeyStore(context).ensure();
        addWork();
        // The id is computed from UrlPolicy.chapterUrl(CHAPTER), and the same id is used both to
        // write the chapter and to find its folder after restore.
        String id = ChapterStore.id(UrlPolicy.chapterUrl(CHAPTER));
        File folder = new ChapterStore(context).folder(id);
        byte[] page = {1, 2, 3, 4};
        writeChapter(folder, id, page);
        Uri uri = picked("full.skb");
        BackupJob.fullSecureExport(context, uri);
        new LocalState(context).remove("work:" + WORK);
        // Both the page files and the folder are removed, so the page compared below must be
        // rewritten by restoreFull.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();

        FullBackupArchive.Result result = BackupJob.restoreFull(context, uri, new BackupKeyStore(context).get());
        // Exactly one chapter was written, so the result must count one.
        assertEquals(1, result.chaptersRestored);
        assertArrayEquals(page, Files.readAllBytes(new File(folder, "0000.img").toPath()));
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
    }

    @Test public void encryptedCopiesRefuseWrongKeyAndCutFile() throws Exception {
        String key = new BackupKeyStore(context).ensure();
        addWork();
        Uri standard = picked("standard.skb");
        Uri full = picked("full.skb");
        BackupJob.secureExport(context, standard);
        BackupJob.fullSecureExport(context, full);
        // A second, freshly generated key differs from the one used to export, so both copies must
        // refuse it with IOException.
        String wrong = BackupCrypto.generateRecoveryKey();
        assertThrows(IOException.class, () -> BackupJob.decrypt(context, standard, wrong));
        assertThrows(IOException.class, () -> BackupJob.restoreFull(context, full, wrong));
        // After the wrong-key checks the files are truncated, and even the right key must then
        // fail.
        cut(standard);
        cut(full);
        assertThrows(IOException.class, () -> BackupJob.decrypt(context, standard, key));
        assertThrows(IOException.class, () -> BackupJob.restoreFull(context, full, key));
        // No decrypted or temporary file is left behind.
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("skazka-")).length);
    }

    @Test public void recoveryKeyNormalisationAndFingerprint() throws Exception {
        String key = BackupCrypto.generateRecoveryKey();
        // The key is 13 groups of four characters from A–Z and 2–7 joined by 12 dashes, 64
        // characters in all.
        assertTrue(key.matches("([A-Z2-7]{4}-){12}[A-Z2-7]{4}"));
        // Typed form: lower case, dashes turned into line breaks and spaces around it;
        // normalisation must give back the exact generated key.
        String typed = " " + key.toLowerCase(Locale.ROOT).replace("-", "\n") + " ";
        assertEquals(key, BackupCrypto.normalizeRecoveryKey(typed));
        // substring(5) drops the first group and its dash, leaving the key too short; a leading 0
        // is outside the allowed characters; both are rejected.
        assertThrows(IOException.class, () -> BackupCrypto.normalizeRecoveryKey(key.substring(5)));
        assertThrows(IOException.class, () -> BackupCrypto.normalizeRecoveryKey("0" + key.substring(1)));

        String fingerprint = BackupCrypto.fingerprint(key);
        // The fingerprint is the prefix rk1: followed by 16 to 32 characters of letters, digits,
        // underscore and dash.
        assertTrue(fingerprint.matches("rk1:[A-Za-z0-9_-]{16,32}"));
        // The typed form gives the same fingerprint as the generated key, while a different key
        // gives another.
        assertEquals(fingerprint, BackupCrypto.fingerprint(typed));
        assertNotEquals(fingerprint, BackupCrypto.fingerprint(BackupCrypto.generateRecoveryKey()));

        // Entering the key on the screen stores it normalized.
        BackupKeyStore keys = new BackupKeyStore(context);
        keys.save(typed);
        assertEquals(key, keys.get());
        assertEquals(fingerprint, keys.fingerprint());

        // While the keystore cannot be reached the stored key stays, and no new key replaces it.
        Security.removeProvider("AndroidKeyStore");
        try {
            // With the provider removed, get returns an empty string and ensure throws
            // IllegalStateException instead of producing a key.
            assertEquals("", keys.get());
            assertThrows(IllegalStateException.class, keys::ensure);
        } finally {
            // The provider is reinstalled in finally so a failed assertion does not leave later
            // tests without it.
            AndroidKeyStoreStandIn.install();
        }
        // Once the provider is back the same key is read again, so the failed reads did not erase
        // it.
        assertEquals(key, keys.get());
    }

    @Test public void migrationBridgeMovesLibraryAndChapter() throws Exception {
        addWork();
        // A second work makes two library records for the bridge to report.
        new LocalState(context).put("work:" + OTHER,
                new JSONObject().put("url", OTHER).put("title", "Другое"));
        String id = ChapterStore.id(UrlPolicy.chapterUrl(CHAPTER));
        byte[] page = {1, 2, 3, 4};
        writeChapter(new ChapterStore(context).folder(id), id, page);
        // A text entry is saved next to the image chapter, so the bridge has two content items to
        // count.
        new TextContentStore(context).save(new JSONObject().put("id", "text").put("text", "Текст"));
        int records, content;
        // The status row is read by column position; columns 3 and 4 hold the record and content
        // counts that the restore result is compared with afterwards.
        try (Cursor status = context.getContentResolver()
                .query(bridge("status"), null, null, null, null)) {
            assertTrue(status.moveToFirst());
            assertEquals(1, status.getInt(0));
            assertEquals("0.6.1", status.getString(1));
            assertEquals(61, status.getLong(2));
            records = status.getInt(3);
            content = status.getInt(4);
        }
        byte[] bundle;
        // The bundle is read in full into memory before the local data is wiped below.
        try (InputStream in = context.getContentResolver().openInputStream(bridge("bundle"))) {
            bundle = in.readAllBytes();
        }
        // Chapter files and LocalState are cleared, so every record and chapter checked after
        // restore must come from the bundle.
        FullBackupArchive.remove(context.getFilesDir());
        new LocalState(context).clear();

        PackageMigrationArchive.Result result = PackageMigrationArchive.restore(context,
                new ByteArrayInputStream(bundle));
        assertEquals(2, records);
        assertEquals(records, result.records);
        assertEquals(2, content);
        // The content count from the status row must equal the image, text and mixed chapters that
        // restore reports, added together.
        assertEquals(content, result.imageChapters + result.textChapters + result.mixedChapters);
        // The restore is expected not to ask for the storage folder to be granted again.
        assertFalse(result.needsStorageRegrant);
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
        assertEquals("Другое", new LocalState(context).get("work:" + OTHER).optString("title"));
        assertEquals(id, new ChapterStore(context).list().get(0).optString("id"));
        assertArrayEquals(page, Files.readAllBytes(
                new File(new ChapterStore(context).folder(id), "0000.img").toPath()));
    }

    @Test public void storageFolderTakesChapterPackedToCbz() throws Exception {
        File documents = new File(context.getCacheDir(), "documents");
        // DocumentsStandIn serves the documents folder under the cache directory, so the CBZ
        // written through the tree can be checked as a plain file.
        DocumentsStandIn.install(documents);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = ChapterStore.id(UrlPolicy.chapterUrl(CHAPTER));
        byte[] page = {1, 2, 3, 4};
        writeChapter(new ChapterStore(context).folder(id), id, page);
        // Feeds the picker's answer as if the user had chosen the folder.
        StorageUi.result(activity, Activity.RESULT_OK, tree());
        // An empty task is submitted to StorageUi.EXEC and awaited, so the test goes on only after
        // the executor reaches it.
        StorageUi.EXEC.submit(() -> { }).get();
        // The chosen tree is saved under downloadTree in the app settings.
        assertEquals(tree().getDataString(), AppSettings.prefs(context).getString("downloadTree", ""));
        StorageUi.pack(activity);
        // Confirms the pack dialog with its positive button.
        Screens.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        StorageUi.EXEC.submit(() -> { }).get();
        JSONObject packed = new ChapterStore(context).list().get(0);
        assertEquals("cbz", packed.getJSONObject("storage").getString("type"));
        // Expected path: a folder named after the work title, holding a file named from the work
        // title, the chapter title and the first 12 characters of the id, ending in .cbz.
        File cbz = new File(documents, "Тест/Тест - Глава 1-" + id.substring(0, 12) + ".cbz");
        assertTrue(cbz.isFile());
        // The page is read through ChapterStorage.page using the packed entry and must match the
        // bytes written before packing.
        try (InputStream in = ChapterStorage.page(context, packed, new ChapterStore(context).folder(id), 0)) {
            assertArrayEquals(page, in.readAllBytes());
        }
    }

    @Test public void backupFolderTakesScheduledCopy() throws Exception {
        File documents = new File(context.getCacheDir(), "documents");
        DocumentsStandIn.install(documents);
        addWork();
        // ensure returns the Recovery Key, kept to decrypt the scheduled copy at the end.
        String key = new BackupKeyStore(context).ensure();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupUi ui = new BackupUi(activity, null);
        // The folder answer is delivered under the FOLDER request code, as the picker would
        // deliver it.
        ui.result(BackupUi.FOLDER, Activity.RESULT_OK, tree());
        // Same barrier as above, on BackupJob.EXEC, so the folder choice is handled before the
        // screen is searched.
        BackupJob.EXEC.submit(() -> { }).get();
        Screens.idle();
        // The schedule row is found by its label and clicked to open the choice list.
        Screens.click(Screens.find(activity.content, "Расписание: выключено"));
        // «Ежедневно»
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A pending job under id 520 shows the schedule choice registered a job with JobScheduler.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(520));
        BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
        // The job is started directly with a null parameter set, and task is awaited so the copy
        // is written before the folder is listed.
        job.onStartJob(null);
        job.task.get();
        File[] copies = documents.listFiles();
        // Exactly one file in the folder: the scheduled copy.
        assertEquals(1, copies.length);
        new LocalState(context).remove("work:" + WORK);
        // The copy is opened through a document URI built from the authority and the root-relative
        // file name, then decrypted with the saved key and restored.
        BackupData.restore(context, BackupData.parse(new ByteArrayInputStream(BackupJob.decrypt(context,
                DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT + "/" + copies[0].getName()), key))));
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
    }

    @Test public void migrationVerifyRefusesWrongHash() throws Exception {
        // The APK is written to the path PackageMigrationInstall.apk gives, after its parent
        // folder is created.
        File apk = PackageMigrationInstall.apk(context);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        char[] zeros = new char[64];
        Arrays.fill(zeros, '0');
        // The manifest declares the file's real size but a sha256 that is not its digest, so the
        // hash check is what must fail.
        JSONObject manifest = new JSONObject().put("schema", 1)
                .put("packageName", PackageMigration.CANONICAL_PACKAGE).put("versionCode", 2)
                .put("size", apk.length()).put("minSdk", 28).put("versionName", "2.0")
                .put("sha256", new String(zeros))
                .put("apkUrl", "https://github.com/example-owner/skazka-hub-releases/releases/download/v2/app.apk");
        PackageMigrationInstall.Descriptor descriptor = new PackageMigrationInstall.Descriptor(
                new UpdatePolicy(manifest, PackageMigration.CANONICAL_PACKAGE));
        IOException error = assertThrows(IOException.class,
                () -> PackageMigrationInstall.verify(context, apk, descriptor));
        // The refusal is reported with a message containing повреждён.
        assertTrue(error.getMessage().contains("повреждён"));
    }

    private void addWork() throws Exception {
        new LocalState(context).put("work:" + WORK, new JSONObject().put("url", WORK).put("title", "Тест"));
    }

    /** The folder picker's answer: the stand-in folder's tree with read and write access. */
    private static Intent tree() {
        // Both read and write grants are set, since copies and chapters are written into the tree.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private static Uri bridge(String path) {
        return Uri.parse("content://" + PackageMigration.AUTHORITY + "/" + path);
    }

    /**
     * A file URI in the cache directory, which lets cut open the same file by path.
     */
    private Uri picked(String name) {
        return Uri.fromFile(new File(context.getCacheDir(), name));
    }

    /**
     * Chapter record with one 1×1 page named 0000.img, matching the page file writeChapter writes.
     */
    private static JSONObject chapter(String id) throws Exception {
        return new JSONObject().put("id", id).put("url", CHAPTER).put("title", "Глава 1")
                .put("workTitle", "Тест").put("pages", new JSONArray().put(
                        new JSONObject().put("name", "0000.img").put("width", 1).put("height", 1)));
    }

    /**
     * Writes chapter.json and the single page straight into the folder, so the tests need no
     * download.
     */
    private static void writeChapter(File folder, String id, byte[] page) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, "chapter.json").toPath(),
                chapter(id).toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "0000.img").toPath(), page);
    }

    /** Drops the last 10 bytes, as an interrupted copy would. */
    private static void cut(Uri uri) throws Exception {
        // Works only for file URIs such as those picked returns.
        File file = new File(uri.getPath());
        byte[] bytes = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 10));
    }
}
