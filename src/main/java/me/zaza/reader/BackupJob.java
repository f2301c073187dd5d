/*
 * Builds, stores and verifies backups of the app's data, either on demand through the export entry
 * points or periodically through the system job scheduler. schedule reads the "backup-settings"
 * preferences to decide whether job 520 should exist, and with which period and network
 * constraint. onStartJob then runs saveScheduled on a background thread, which tries the local
 * folder and the remote upload one after the other. Encrypted variants are first built as
 * temporary files in the cache directory, then copied to the destination and checked by SHA-256
 * before the temporary file is deleted. Results are recorded in the same preferences as
 * lastSuccess, lastDestination and error.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class BackupJob extends JobService {
    /**
     * One worker thread shared by every instance, so a scheduled run and any other task submitted
     * here execute one after another, never in parallel.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Handle of the run started by onStartJob, kept so onStopJob can interrupt it.
     */
    Future<?> task;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("backup-settings", MODE_PRIVATE);
    }

    static void schedule(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        SharedPreferences p = prefs(c);
        int hours = p.getInt("hours", 0);
        boolean hasLocal = !p.getString("tree", "").isEmpty();
        boolean hasRemote = p.getBoolean("remoteEnabled", false);
        // A zero period or no destination at all means no job is wanted, and cancelling removes
        // any job registered earlier.
        if (hours == 0 || (!hasLocal && !hasRemote)) {
            scheduler.cancel(520);
            return;
        }
        // The job is only rescheduled when this settings signature changes.
        String config = hours + ":" + p.getBoolean("wifi", false)
                + ":" + p.getString("tree", "")
                + ":" + hasRemote
                + ":" + p.getBoolean("remoteFull", false);
        // Example: hours 24, wifi on, a tree set, remote off and remoteFull off give
        // "24:true:<tree>:false:false". If job 520 is pending and the stored string matches, the
        // call returns early, so an existing period keeps its timing instead of restarting on
        // every call.
        boolean alreadyScheduled = scheduler.getPendingJob(520) != null
                && config.equals(p.getString("scheduledConfig", ""));
        if (alreadyScheduled) return;
        scheduler.cancel(520);
        // The period is in milliseconds, so 6 hours becomes 6 * 3600000 = 21600000. The job is
        // persisted, and it waits while device storage is low.
        JobInfo.Builder b = new JobInfo.Builder(520, new ComponentName(c, BackupJob.class))
                .setPersisted(true)
                .setPeriodic(hours * 3600000L)
                .setRequiresStorageNotLow(true);
        // The Wi-Fi option requires an unmetered network. Otherwise only a remote upload needs a
        // connection of any kind, and a local-only job gets no network constraint.
        if (p.getBoolean("wifi", false)) b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        else if (hasRemote) b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int result = scheduler.schedule(b.build());
        // The signature is stored only after scheduling succeeds, so a failed attempt is retried
        // on the next call.
        if (result == JobScheduler.RESULT_SUCCESS) {
            p.edit().putString("scheduledConfig", config).apply();
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Returning true tells the system the work continues on the executor thread until
        // jobFinished is called.
        task = EXEC.submit(() -> {
            // saveScheduled already writes its failures to preferences, so the exception is
            // dropped here. Passing false to jobFinished asks for no retry.
            try { saveScheduled(this); } catch (Exception ignored) { }
            // An interrupted run was stopped through onStopJob, so it does not report completion.
            if (!Thread.currentThread().isInterrupted()) jobFinished(params, false);
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // cancel(true) interrupts the worker thread, and copy checks that flag between buffers.
        // Returning true asks the system to reschedule the stopped job.
        if (task != null) task.cancel(true);
        return true;
    }

    /**
     * Local time to the second, plus the first 8 characters of a random UUID, so two backups made
     * in the same second still get distinct names.
     */
    static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static String filename() { return "SkazkaHub-" + stamp() + ".json"; }
    static String encryptedFilename() { return "SkazkaHub-" + stamp() + ".skb"; }
    static String fullEncryptedFilename() { return "SkazkaHub-Full-" + stamp() + ".skb"; }

    /**
     * Used for the plain JSON body. "wt" truncates the target, so a shorter body leaves no old
     * tail behind.
     */
    static void write(Context c, Uri uri, byte[] body) throws Exception {
        try (OutputStream o = c.getContentResolver().openOutputStream(uri, "wt")) {
            if (o == null) throw new IOException("Папка недоступна");
            o.write(body);
        }
        // Read the written file back and compare it with what was meant to be saved.
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Не удалось проверить копию");
            JSONObject copy = BackupData.parse(in);
            JSONObject original = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Both sides are compared as re-serialized JSON rather than raw bytes, so the check
            // confirms the stored file parses back to the same content.
            if (!copy.toString().equals(original.toString()))
                throw new IOException("Копия не прошла проверку");
        }
    }

    /**
     * The expected hash comes from the cache file before copying. The destination is then read
     * back in full and hashed, and any difference fails the write. The copy is capped at
     * RemoteBackupClient.MAX_ENCRYPTED_BYTES (8 GiB).
     */
    static void writeEncrypted(Context c, Uri uri, File encrypted) throws Exception {
        String expectedHash = BackupCrypto.sha256(encrypted);
        try (InputStream in = new FileInputStream(encrypted);
             OutputStream out = c.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("Папка недоступна");
            copy(in, out, RemoteBackupClient.MAX_ENCRYPTED_BYTES);
        }
        String destinationHash = sha256(c, uri);
        if (!expectedHash.equals(destinationHash)) {
            throw new IOException("Зашифрованная копия не прошла проверку SHA-256");
        }
    }

    /**
     * commit writes synchronously, so the status is on disk before this returns, and any earlier
     * error text is cleared.
     */
    static void success(Context c, String where) {
        prefs(c).edit().putLong("lastSuccess", System.currentTimeMillis())
                .putString("lastDestination", where).putString("error", "").commit();
    }

    /**
     * The failure is recorded for display and then rethrown, so the caller also sees it.
     */
    static void export(Context c, Uri uri) throws Exception {
        try {
            write(c, uri, BackupData.create(c));
            success(c, "Выбранный файл");
        } catch (Exception e) {
            prefs(c).edit().putString("error",
                    "Последняя попытка: копия не сохранена или не прошла проверку").commit();
            throw e;
        }
    }

    /**
     * The temporary encrypted file is deleted in finally, whether writing succeeds or fails.
     */
    static void secureExport(Context c, Uri uri) throws Exception {
        File encrypted = createEncrypted(c);
        try {
            writeEncrypted(c, uri, encrypted);
            success(c, "Зашифрованный файл");
        } catch (Exception e) {
            prefs(c).edit().putString("error", message(e, "Защищённая копия не сохранена")).commit();
            throw e;
        } finally {
            encrypted.delete();
        }
    }

    static void fullSecureExport(Context c, Uri uri) throws Exception {
        File encrypted = createFullEncrypted(c);
        try {
            writeEncrypted(c, uri, encrypted);
            success(c, "Полная зашифрованная копия");
        } catch (Exception e) {
            prefs(c).edit().putString("error", message(e, "Полная копия не сохранена")).commit();
            throw e;
        } finally {
            encrypted.delete();
        }
    }

    /**
     * Each run creates a new document with a unique name inside the chosen tree, so earlier
     * backups in the folder are not overwritten.
     */
    static void save(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        String tree = p.getString("tree", "");
        if (tree.isEmpty()) throw new IOException("Выберите папку резервных копий");
        File encrypted = null;
        Uri uri = null;
        try {
            encrypted = createEncrypted(c);
            Uri dir = ChapterStorage.directory(tree);
            uri = DocumentsContract.createDocument(
                    c.getContentResolver(), dir, "application/octet-stream",
                    encryptedFilename());
            if (uri == null) throw new IOException("Не удалось создать копию");
            // If the copy or its hash check fails, the catch below deletes the just-created
            // document before rethrowing.
            writeEncrypted(c, uri, encrypted);
            success(c, "Выбранная папка");
        } catch (Exception e) {
            // Do not leave a partial or unverified copy in the folder.
            if (uri != null) {
                try {
                    DocumentsContract.deleteDocument(c.getContentResolver(), uri);
                } catch (Exception ignored) { }
            }
            prefs(c).edit().putString("error", message(e, "Копия не создана")).apply();
            throw e;
        } finally {
            if (encrypted != null) encrypted.delete();
        }
    }

    static void remoteSave(Context c) throws Exception {
        remoteSave(c, prefs(c).getBoolean("remoteFull", false));
    }

    /**
     * The key is checked first, so a missing key fails before any data is built. full selects the
     * archive variant and the "full" label for the upload.
     */
    static void remoteSave(Context c, boolean full) throws Exception {
        if (new BackupKeyStore(c).get().isEmpty()) {
            throw new IOException("Recovery Key не настроен");
        }
        File encrypted = full ? createFullEncrypted(c) : createEncrypted(c);
        try {
            new RemoteBackupClient(c).upload(encrypted, full ? "full" : "standard");
        } finally {
            encrypted.delete();
        }
    }

    /**
     * Each configured destination is tried independently, and one success is enough. Example: the
     * local save fails with "X" while the upload succeeds, so the error becomes "Локально: X" and
     * nothing is thrown. If both fail, both messages are joined with " · " and thrown. If neither
     * is configured, the no-destinations message is thrown.
     */
    static void saveScheduled(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        boolean hasLocal = !p.getString("tree", "").isEmpty();
        boolean hasRemote = p.getBoolean("remoteEnabled", false);
        boolean success = false;
        StringBuilder problems = new StringBuilder();
        if (hasLocal) {
            try {
                save(c);
                success = true;
            } catch (Exception e) {
                problems.append("Локально: ").append(message(e, "ошибка"));
            }
        }
        if (hasRemote) {
            try {
                remoteSave(c); success = true;
            } catch (Exception e) {
                if (problems.length() > 0) problems.append(" · ");
                problems.append("Grouple: ").append(message(e, "ошибка"));
            }
        }
        // Written after save may have cleared the error through success, so a remote failure is
        // still shown, and a run that succeeded everywhere clears an earlier run's error.
        if (problems.length() > 0 || success) p.edit().putString("error", problems.toString()).apply();
        if (!success) {
            throw new IOException(problems.length() == 0 ? "Нет доступных мест резервного копирования"
                    : problems.toString());
        }
    }

    /**
     * The plaintext body is zero-filled after encryption, whether encrypt returns or throws.
     */
    private static File createEncrypted(Context c) throws Exception {
        String key = new BackupKeyStore(c).get();
        if (key.isEmpty()) throw new IOException("Recovery Key не настроен");
        byte[] body = BackupData.create(c);
        try {
            return BackupCrypto.encrypt(c.getCacheDir(), body, key);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * The unencrypted archive is always deleted, so only the encrypted file returned to the caller
     * remains in the cache.
     */
    private static File createFullEncrypted(Context c) throws Exception {
        String key = new BackupKeyStore(c).get();
        if (key.isEmpty()) throw new IOException("Recovery Key не настроен");
        File archive = FullBackupArchive.create(c);
        try {
            return BackupCrypto.encryptFile(c.getCacheDir(), archive, key);
        } finally {
            archive.delete();
        }
    }

    static byte[] decrypt(Context c, Uri uri, String key) throws Exception {
        // The source is copied to a local temporary file first, and that file is deleted whether
        // decryption succeeds or not.
        File encrypted = copyToTemp(c, uri, ".skb");
        try {
            return BackupCrypto.decrypt(encrypted, key, BackupData.LIMIT);
        } finally {
            encrypted.delete();
        }
    }

    static FullBackupArchive.Result restoreFull(Context c, Uri uri, String key) throws Exception {
        File encrypted = copyToTemp(c, uri, ".skb");
        try {
            return FullBackupArchive.restoreEncrypted(c, encrypted, key);
        } finally {
            encrypted.delete();
        }
    }

    /**
     * Caps the copy at 8 GiB. On any failure the partial temporary file is removed. On success the
     * caller owns the returned file and must delete it.
     */
    static File copyToTemp(Context c, Uri uri, String extension) throws Exception {
        File temp = File.createTempFile("skazka-import-", extension, c.getCacheDir());
        boolean complete = false;
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) throw new IOException("Файл недоступен");
            copy(in, out, RemoteBackupClient.MAX_ENCRYPTED_BYTES);
            complete = true;
            return temp;
        } finally {
            if (!complete) temp.delete();
        }
    }

    /**
     * Streams the destination in 32 KiB chunks. The digest becomes 64 lowercase hex characters,
     * the form compared against BackupCrypto.sha256.
     */
    private static String sha256(Context c, Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Не удалось проверить файл");
            byte[] buffer = new byte[32768];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder result = new StringBuilder();
        for (byte part : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return result.toString();
    }

    private static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        int n;
        // The size limit is checked before each write, so no more than max bytes ever reach out.
        // The interrupt check lets onStopJob end a long copy between chunks.
        while ((n = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Операция отменена");
            total += n;
            if (total > max) throw new IOException("Резервная копия превышает допустимый размер");
            out.write(buffer, 0, n);
        }
        return total;
    }

    /**
     * Line breaks are replaced so the combined error stays on one line. A null or blank message
     * falls back to the given text.
     */
    private static String message(Exception e, String fallback) {
        String text = e.getMessage();
        return text == null || text.trim().isEmpty() ? fallback
                : text.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
