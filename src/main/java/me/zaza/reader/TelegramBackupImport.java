/*
 * Restores a backup sent as a manifest plus numbered chunk files. restore maps the picked
 * documents by display name and finds the single manifest among them. It checks the manifest's
 * fields and the Recovery Key fingerprint before any chunk is opened. It then streams the parts in
 * manifest order into one temp file in the cache directory, hashing each part and the whole. Once
 * sizes and hashes match, that file is decrypted either as a full archive or as standard data
 * handed to BackupData. The temp file is removed on every exit path.
 */
package me.zaza.reader;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Вы выбираете в Telegram manifest и все его чанки. Программа сначала проверяет Recovery
// Key по отпечатку из manifest, затем проверяет SHA каждого фрагмента, читает их строго в
// manifest-порядке и потоково считает итоговый SHA-256. Хэш шифротекста только проверяет,
// что файлы не повреждены, не перепутаны и вошли полностью.
final class TelegramBackupImport {
    /**
     * A manifest whose format field differs from this exact value is rejected before anything else
     * is read.
     */
    private static final String FORMAT = "skazka-hub-telegram-backup";
    /**
     * The manifest is read fully into memory, so reading stops with an error beyond 2 MiB.
     */
    private static final int MANIFEST_LIMIT = 2 * 1024 * 1024;
    /**
     * 32 shifted left by 20 is 33554432 bytes, 32 MiB, the largest size a single part may declare
     * or actually stream.
     */
    private static final long PART_LIMIT = 32L << 20;
    private static final int MAX_PARTS = 1000;

    private TelegramBackupImport() {}

    /**
     * Returns a summary string for the user. Every validation failure is an IOException with a
     * message meant for display, and cancellation surfaces as InterruptedIOException between
     * parts. The application context is used for the resolver, the cache directory and both
     * restore paths.
     */
    static String restore(Context context, Intent source, String recoveryKey) throws Exception {
        context = context.getApplicationContext();
        List<Uri> uris = selectedUris(source);
        // At least two documents are needed: the manifest and one or more parts.
        if (uris.size() < 2) throw new IOException("Выберите manifest и все части резервной копии из Telegram");

        ContentResolver resolver = context.getContentResolver();
        Map<String, Uri> byName = new LinkedHashMap<>();
        Uri manifestUri = null;
        for (Uri uri : uris) {
            String name = displayName(resolver, uri);
            if (name.isEmpty()) throw new IOException("Не удалось определить имя выбранного файла");
            // Files are keyed by display name, so two different URIs with the same name are
            // rejected; the same URI picked twice was already merged by selectedUris.
            if (byName.put(name, uri) != null) throw new IOException("Один из файлов выбран дважды: " + name);
            // Only a name shaped as bkp_, 20 to 80 letters, digits or hyphens, then .manifest.json
            // counts as a manifest, and only one such file may be picked.
            if (name.matches("bkp_[A-Za-z0-9-]{20,80}\\.manifest\\.json")) {
                if (manifestUri != null) throw new IOException("Выберите manifest только одной резервной копии");
                manifestUri = uri;
            }
        }
        if (manifestUri == null) throw new IOException("Не выбран файл *.manifest.json из Telegram");

        JSONObject manifest = new JSONObject(new String(
                readLimited(resolver, manifestUri, MANIFEST_LIMIT), StandardCharsets.UTF_8));
        if (!FORMAT.equals(manifest.optString("format")) || manifest.optInt("version") != 1) {
            throw new IOException("Неподдерживаемый Telegram manifest");
        }
        String backupId = manifest.optString("backupId");
        if (!backupId.matches("bkp_[A-Za-z0-9-]{20,80}")) {
            throw new IOException("Некорректный ID Telegram backup");
        }
        String mode = manifest.optString("mode", "standard");
        if (!"standard".equals(mode) && !"full".equals(mode)) {
            throw new IOException("Некорректный режим Telegram backup");
        }
        String expectedFingerprint = manifest.optString("recoveryFingerprint");
        if (!expectedFingerprint.matches("rk1:[A-Za-z0-9_-]{16,32}")) {
            throw new IOException("Manifest не содержит отпечаток Recovery Key");
        }
        // The key is checked against the manifest fingerprint before any part is read, so a wrong
        // key fails before the large copy; MessageDigest.isEqual compares without stopping at the
        // first differing byte.
        String actualFingerprint = BackupCrypto.fingerprint(recoveryKey);
        if (!MessageDigest.isEqual(expectedFingerprint.getBytes(StandardCharsets.US_ASCII),
                actualFingerprint.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Recovery Key не подходит к выбранной Telegram-копии");
        }

        long totalBytes = manifest.optLong("totalBytes", -1);
        String expectedSha = manifest.optString("sha256").toLowerCase(Locale.ROOT);
        // A missing totalBytes defaults to -1 and fails the lower bound.
        if (totalBytes < 1 || totalBytes > RemoteBackupClient.MAX_ENCRYPTED_BYTES
                || !expectedSha.matches("[a-f0-9]{64}")) {
            throw new IOException("Manifest содержит некорректный размер или SHA-256");
        }
        JSONArray parts = manifest.optJSONArray("parts");
        if (parts == null || parts.length() < 1 || parts.length() > MAX_PARTS) {
            throw new IOException("Некорректный список Telegram-частей");
        }

        File encrypted = File.createTempFile("skazka-telegram-", ".skb", context.getCacheDir());
        try {
            MessageDigest encryptedDigest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (FileOutputStream raw = new FileOutputStream(encrypted)) {
                for (int i = 0; i < parts.length(); i++) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Восстановление отменено");
                    }
                    JSONObject part = parts.optJSONObject(i);
                    if (part == null) throw new IOException("Повреждён Telegram manifest");
                    int declaredIndex = part.optInt("index", -1);
                    // The name is derived from backupId and the 1-based position; for example, i =
                    // 0 gives the backupId followed by ".part001.skb". A manifest name that
                    // differs is rejected, and a missing one defaults to this value.
                    String expectedName = String.format(Locale.ROOT, "%s.part%03d.skb", backupId, i + 1);
                    String originalName = part.optString("name", expectedName);
                    long size = part.optLong("size", -1);
                    String sha = part.optString("sha256").toLowerCase(Locale.ROOT);
                    if (declaredIndex != i + 1 || !expectedName.equals(originalName)
                            || size < 1 || size > PART_LIMIT
                            || !sha.matches("[a-f0-9]{64}")) {
                        throw new IOException("Некорректно описана часть " + (i + 1));
                    }
                    Uri partUri = byName.get(originalName);
                    if (partUri == null) {
                        throw new IOException("Не выбрана часть " + (i + 1) + ": " + originalName);
                    }

                    MessageDigest partDigest = MessageDigest.getInstance("SHA-256");
                    long partBytes = 0;
                    try (InputStream input = resolver.openInputStream(partUri)) {
                        if (input == null) {
                            throw new IOException("Не удалось открыть " + originalName);
                        }
                        byte[] buffer = new byte[65536];
                        for (;;) {
                            int count = input.read(buffer);
                            if (count == -1) break;
                            partBytes += count;
                            copied += count;
                            // Limits are checked while streaming, so an oversized or extra file
                            // stops the copy early instead of filling the cache. The running total
                            // may never pass totalBytes.
                            if (partBytes > PART_LIMIT || partBytes > size
                                    || copied > RemoteBackupClient.MAX_ENCRYPTED_BYTES || copied > totalBytes) {
                                throw new IOException("Размер Telegram-части не совпадает с manifest");
                            }
                            partDigest.update(buffer, 0, count);
                            encryptedDigest.update(buffer, 0, count);
                            raw.write(buffer, 0, count);
                        }
                    }
                    // Only after the stream ends can the exact size and the part hash be compared
                    // with the manifest entry.
                    if (partBytes != size || !sha.equals(hex(partDigest.digest()))) {
                        throw new IOException("SHA-256 части " + (i + 1) + " не совпал");
                    }
                }
                // Flushes the assembled file to storage before it is closed and measured with
                // encrypted.length().
                raw.getFD().sync();
            }

            // The whole is checked three ways: the bytes counted, the on-disk length and the
            // SHA-256 over all parts in order.
            if (copied != totalBytes || encrypted.length() != totalBytes
                    || !expectedSha.equals(hex(encryptedDigest.digest()))) {
                throw new IOException("Собранная Telegram-копия не прошла итоговую проверку SHA-256");
            }

            if ("full".equals(mode)) {
                return FullBackupArchive.restoreEncrypted(context, encrypted, recoveryKey).summary();
            }
            // Standard mode decrypts into memory and parses it there, unlike full mode, which
            // works from the file.
            byte[] plain = BackupCrypto.decrypt(encrypted, recoveryKey, BackupData.LIMIT);
            try {
                JSONObject data = BackupData.parse(new ByteArrayInputStream(plain));
                return "Добавлено записей: " + BackupData.restore(context, data);
            } finally {
                // The plaintext is zero-filled after restore, including when parsing or restore
                // throws.
                Arrays.fill(plain, (byte) 0);
            }
        } finally {
            encrypted.delete();
        }
    }

    /**
     * Merges the single data URI and every ClipData item, keyed by their string form so a URI
     * given twice appears once, in first-seen order; a null intent yields an empty list.
     */
    private static List<Uri> selectedUris(Intent source) {
        LinkedHashMap<String, Uri> map = new LinkedHashMap<>();
        if (source != null && source.getData() != null) {
            map.put(source.getData().toString(), source.getData());
        }
        ClipData clip = source == null ? null : source.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) map.put(uri.toString(), uri);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Prefers the provider's _display_name column, ignoring any query failure. Otherwise it falls
     * back to the text after the last slash of the last path segment. It returns empty if neither
     * exists, which restore rejects.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"_display_name"},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) return name.trim();
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        if (last == null) return "";
        int slash = last.lastIndexOf('/');
        return (slash >= 0 ? last.substring(slash + 1) : last).trim();
    }

    private static byte[] readLimited(ContentResolver resolver, Uri uri, int limit) throws IOException {
        try (InputStream input = resolver.openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Manifest недоступен");
            byte[] buffer = new byte[8192];
            for (;;) {
                int count = input.read(buffer);
                if (count == -1) return out.toByteArray();
                // Checked before writing, so with the 2 MiB limit, a stream that would reach
                // 2097153 bytes fails and no more than the limit is ever buffered.
                if (out.size() + count > limit) {
                    throw new IOException("Telegram manifest слишком большой");
                }
                out.write(buffer, 0, count);
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Masking with 0xff prevents sign extension, so byte -1 becomes "ff"; the output is always
        // lower case, matching the lowered manifest hashes.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
