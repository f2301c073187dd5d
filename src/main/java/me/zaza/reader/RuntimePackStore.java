/*
 * Stores signed runtime-pack envelopes in the app's files directory and decides which pack is
 * active. It tries current.json first, then previous.json as a rollback, then the packaged asset
 * baseline. load and install both hold LOCK, and install calls load inside it, which works because
 * Java monitors are reentrant. Each stored file is verified again through RuntimePackTrust every
 * time it is read, so a file is never accepted just because it exists. Active revision, signer,
 * rollback and fetch results are written to a private SharedPreferences file that
 * RuntimePackManager also reads.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Verified runtime-pack persistence with one-step rollback. */
final class RuntimePackStore {

    private static final String DIR = "runtime-pack";
    private static final String CURRENT = "current.json";
    private static final String PREVIOUS = "previous.json";
    /**
     * install writes here first, so a partial write never sits at current.json.
     */
    private static final String TEMP = "candidate.tmp";
    private static final String ASSET = "runtime-pack-default.json";
    private static final String PREFS = "runtime-pack-state";
    /**
     * Serialises every file change and the preference writes that go with it.
     */
    private static final Object LOCK = new Object();

    private RuntimePackStore() {}

    /**
     * Returns the first source that verifies and is strictly newer than the packaged asset;
     * otherwise returns the asset itself.
     */
    static RuntimePack load(Context context) throws IOException {
        synchronized (LOCK) {
            long versionCode = versionCode(context);
            // The asset is parsed on every load; if that throws, the exception propagates and no
            // stored file is considered.
            RuntimePack bestGoodFallback = RuntimePack.parse(readAsset(context), versionCode);
            File root = dir(context);
            File current = new File(root, CURRENT);
            File previous = new File(root, PREVIOUS);
            if (current.isFile()) {
                try {
                    RuntimePackTrust.Verified remote = RuntimePackTrust.verifyRemote(readSigned(current), versionCode);
                    // A valid current pack that is not newer loses to the asset: current revision
                    // 5 against asset revision 5 returns the asset, and previous is not consulted
                    // because nothing threw.
                    if (remote.pack.revision > bestGoodFallback.revision) {
                        prefs(context).edit()
                                .putInt("activeRevision", remote.pack.revision)
                                .putString("activeSigner", remote.keyId)
                                .apply();
                        return remote.pack;
                    }
                } catch (Exception currentFailure) {
                    // previous is tried only when current failed to read or verify, not when it
                    // was merely older.
                    if (previous.isFile()) {
                        try {
                            RuntimePackTrust.Verified remote = RuntimePackTrust.verifyRemote(readSigned(previous), versionCode);
                            if (remote.pack.revision > bestGoodFallback.revision) {
                                // Copied rather than moved, so previous.json stays as a backup
                                // while current.json is repaired.
                                replace(previous, current, true);
                                prefs(context).edit()
                                        .putInt("activeRevision", remote.pack.revision)
                                        .putString("activeSigner", remote.keyId)
                                        .putBoolean("lastRollback", true)
                                        .putLong("lastRollbackAt", System.currentTimeMillis())
                                        .putString("lastError", clip(currentFailure.getMessage()))
                                        .apply();
                                return remote.pack;
                            }
                        } catch (Exception ignored) {
                            // Broken backup never takes precedence over the packaged baseline.
                        }
                    }
                }
            }
            // The baseline is not a signed envelope, so any recorded signer is cleared.
            prefs(context).edit()
                    .putInt("activeRevision", bestGoodFallback.revision)
                    .remove("activeSigner")
                    .apply();
            return bestGoodFallback;
        }
    }

    /**
     * Returns false without touching any file unless the candidate is strictly newer than what
     * load picks, the asset baseline included.
     */
    static boolean install(Context context, RuntimePackTrust.Verified verified) throws IOException {
        synchronized (LOCK) {
            RuntimePack current = load(context);
            if (verified.pack.revision <= current.revision) return false;

            File root = dir(context);
            File active = new File(root, CURRENT);
            File backup = new File(root, PREVIOUS);
            File temp = new File(root, TEMP);
            // The candidate is synced to disk before any rename, so a crash leaves at most a stray
            // temp file.
            writeSynced(temp, verified.envelope);

            // Reads the bytes back from disk and verifies them again, so what gets committed is
            // exactly what passed the signature check.
            RuntimePackTrust.Verified recheck = RuntimePackTrust.verifyRemote(readSigned(temp), versionCode(context));
            if (recheck.pack.revision != verified.pack.revision) {
                throw new IOException("Ревизия Runtime Pack изменилась во время установки");
            }
            // previous.json always becomes the pack being replaced; with no current file, a
            // leftover backup is deleted so the commit-failure path below cannot restore it.
            if (active.isFile()) Files.copy(active.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else if (backup.exists() && !backup.delete()) {
                throw new IOException("Не удалось очистить устаревший Runtime Pack rollback");
            }
            replace(temp, active, false);

            try {
                // The committed file is verified once more; any failure here triggers the rollback
                // in the catch.
                RuntimePack afterCommit = RuntimePackTrust.verifyRemote(readSigned(active), versionCode(context)).pack;
                prefs(context).edit()
                        .putInt("activeRevision", afterCommit.revision)
                        .putLong("lastAppliedAt", System.currentTimeMillis())
                        .putBoolean("lastRollback", false)
                        .putString("activeSigner", verified.keyId)
                        .remove("lastError")
                        .apply();
            } catch (Exception commitFailure) {
                // Restores the backup by copy, or removes current.json so the next load falls back
                // to the asset; the caller still gets an exception carrying the cause.
                if (backup.isFile()) replace(backup, active, true);
                else if (active.exists()) active.delete();
                throw new IOException("Не удалось применить подписанный Runtime Pack; выполнен откат", commitFailure);
            } finally {
                // Runs on success and failure; after a successful move the temp file is normally
                // already gone.
                if (temp.exists()) temp.delete();
            }
            return true;
        }
    }

    /**
     * lastFetchAt is always updated, whatever the outcome; an empty provider keeps the previously
     * stored one, and errors are stored clipped.
     */
    static void recordFetch(Context context, boolean ok, String provider, String error) {
        SharedPreferences.Editor edit = prefs(context).edit()
                .putLong("lastFetchAt", System.currentTimeMillis())
                .putBoolean("lastFetchSuccess", ok);
        if (provider != null && !provider.isEmpty()) edit.putString("lastProvider", provider);
        if (ok) edit.remove("lastFetchError");
        else edit.putString("lastFetchError", clip(error));
        edit.apply();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File dir(Context context) throws IOException {
        File root = new File(context.getFilesDir(), DIR);
        // isDirectory is checked again after a failed mkdirs, in case another thread created the
        // directory in between.
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Не удалось создать хранилище Runtime Pack");
        }
        return root;
    }

    private static byte[] readAsset(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(ASSET)) {
            // The asset may be at most RuntimePack.MAX_BYTES.
            return readLimited(in, RuntimePack.MAX_BYTES);
        }
    }

    private static byte[] readSigned(File file) throws IOException {
        // Empty or oversized files are rejected before opening; readLimited enforces the limit
        // again while reading.
        if (file.length() <= 0 || file.length() > RuntimePackTrust.MAX_ENVELOPE_BYTES) {
            throw new IOException("Некорректный размер подписанного Runtime Pack");
        }
        try (InputStream in = new FileInputStream(file)) {
            return readLimited(in, RuntimePackTrust.MAX_ENVELOPE_BYTES);
        }
    }

    private static byte[] readLimited(InputStream in, int limit) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before writing, so the buffer never passes the limit: with a limit of
                // 262144 and 258000 bytes held, a further 8192-byte read (266192) throws.
                if (out.size() + read > limit) throw new IOException("Runtime Pack превышает лимит");
                out.write(buffer, 0, read);
            }
            if (out.size() == 0) throw new IOException("Пустой Runtime Pack");
            return out.toByteArray();
        }
    }

    private static void writeSynced(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(bytes);
            out.flush();
            // Forces the bytes to storage, not just to the OS cache, before the file is renamed.
            out.getFD().sync();
        }
    }

    /**
     * With copy true the source stays in place; otherwise an atomic move is tried first.
     */
    private static void replace(File source, File target, boolean copy) throws IOException {
        if (copy) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try {
            Files.move(source.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicUnsupported) {
            // Non-atomic replacement remains signed and rollback-backed if the process stops.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Any failure from InstalledVersion.code is wrapped, so callers only handle IOException.
     */
    private static long versionCode(Context context) throws IOException {
        try {
            return InstalledVersion.code(context);
        } catch (Exception versionFailure) {
            throw new IOException("Не удалось определить версию приложения", versionFailure);
        }
    }

    /**
     * Turns null into an empty string, replaces line breaks with spaces, trims, and cuts the text
     * to 240 characters.
     */
    private static String clip(String message) {
        if (message == null) return "";
        String text = message.replace('\n', ' ').replace('\r', ' ').trim();
        return text.length() > 240 ? text.substring(0, 240) : text;
    }
}
