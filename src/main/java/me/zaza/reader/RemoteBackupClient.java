/*
 * Talks to a remote backup service for the signed-in account: it uploads an encrypted backup file,
 * lists, downloads, restores and deletes server copies, and registers this device. Every request
 * is built by open, which aims an HTTPS URL at the session base host and adds a bearer token.
 * responseJson and apiError turn each reply into JSON or into an IOException with a user-facing
 * message. Transfers stream through copy with a byte cap and an interrupt check, and downloads are
 * verified against a SHA-256 header before restore decrypts them with the stored recovery key.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteBackupClient {
    /**
     * 8 GiB, that is 8 × 1024³ = 8,589,934,592 bytes. upload checks it against the file length,
     * download against Content-Length, and copy against the bytes actually streamed.
     */
    static final long MAX_ENCRYPTED_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * Cap of 1 MiB on any reply body that responseJson buffers as JSON.
     */
    private static final int JSON_LIMIT = 1024 * 1024;
    private static final int FORMAT_VERSION = 1;
    private final Context context;
    private final GroupleAccountStore account;
    private final BackupKeyStore keys;

    RemoteBackupClient(Context context) {
        this.context = context.getApplicationContext();
        this.account = new GroupleAccountStore(this.context);
        this.keys = new BackupKeyStore(this.context);
    }

    /**
     * open repeats this same check, so a session that ends between requireSession and open still
     * fails with an IOException.
     */
    boolean available() {
        return account.isSignedIn() && !account.token().isEmpty() && !account.sessionBase().isEmpty();
    }

    /**
     * A stored id is reused only if it has 16 to 96 letters, digits, underscores or hyphens.
     * Anything else, including the empty default, is replaced by "dev_" plus the 32 hex digits of
     * a random UUID (36 chars), which is then persisted.
     */
    String deviceId() {
        SharedPreferences preferences = BackupJob.prefs(context);
        String value = preferences.getString("remoteDeviceId", "");
        if (value.matches("[A-Za-z0-9_-]{16,96}")) return value;
        value = "dev_" + UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString("remoteDeviceId", value).apply();
        return value;
    }

    /**
     * Disallowed characters become spaces and runs of whitespace collapse, so model "Phone#5"
     * yields "... Phone 5". The result is capped at 120 chars.
     */
    String deviceName() {
        String name = ((Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER) + " "
                + (Build.MODEL == null ? "device" : Build.MODEL)).trim()
                .replaceAll("[^A-Za-z0-9 ._()/-]", " ").replaceAll("\\s+", " ").trim();
        if (name.isEmpty()) name = "Android device";
        return name.length() <= 120 ? name : name.substring(0, 120);
    }

    JSONObject upload(File encrypted, String mode) throws Exception {
        requireSession();
        // Preconditions are checked before any network work: an existing non-empty file of at most
        // MAX_ENCRYPTED_BYTES and a configured recovery key.
        if (encrypted == null || !encrypted.isFile() || encrypted.length() < 1) {
            throw new IOException("Зашифрованная копия не найдена");
        }
        if (encrypted.length() > MAX_ENCRYPTED_BYTES) {
            throw new IOException("Резервная копия слишком большая");
        }
        String recoveryKey = keys.get();
        if (recoveryKey.isEmpty()) throw new IOException("Recovery Key не настроен");
        HttpURLConnection connection = open("/api/user-backups/upload", "POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Backup-Device-Id", deviceId());
        connection.setRequestProperty("X-Backup-Device-Name", deviceName());
        connection.setRequestProperty("X-Backup-App-Version",
                headerSafe(InstalledVersion.name(context), 72));
        // The hash is computed by reading the whole file once before the body is streamed.
        connection.setRequestProperty("X-Backup-Sha256", BackupCrypto.sha256(encrypted));
        // Any mode other than exactly "full", including null, is reported as "standard".
        connection.setRequestProperty("X-Backup-Mode", "full".equals(mode)
                ? "full" : "standard");
        connection.setRequestProperty("X-Backup-Format-Version", String.valueOf(FORMAT_VERSION));
        // Only the key's fingerprint is sent; download compares it with the caller's expected
        // fingerprint later.
        connection.setRequestProperty("X-Backup-Recovery-Fingerprint",
                BackupCrypto.fingerprint(recoveryKey));
        connection.setRequestProperty("X-Backup-Created-At", Instant.now().toString());
        connection.setDoOutput(true);
        // Fixed-length streaming sends the body without buffering it in memory, so the bytes
        // written must equal encrypted.length().
        connection.setFixedLengthStreamingMode(encrypted.length());
        try {
            try (InputStream input = new FileInputStream(encrypted);
                 OutputStream output = connection.getOutputStream()) {
                copy(input, output, MAX_ENCRYPTED_BYTES);
            }
            JSONObject response = responseJson(connection);
            // Success needs both status 201 and "ok": true in the JSON body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED
                    || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось сохранить серверную копию");
            }
            JSONObject backup = response.optJSONObject("backup");
            // Records the last success time and the returned backup id, and clears any earlier
            // error. A missing "backup" object stores empty strings.
            BackupJob.prefs(context).edit()
                    .putLong("remoteLastSuccess", System.currentTimeMillis())
                    .putString("remoteLastId", backup == null ? "" : backup.optString("id"))
                    .putString("remoteLastTelegram", backup == null ? "" : backup.optString("telegram"))
                    .putString("remoteError", "").apply();
            return response;
        } catch (Exception e) {
            BackupJob.prefs(context).edit()
                    .putString("remoteError", safeMessage(e)).apply();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    JSONArray list() throws Exception {
        requireSession();
        HttpURLConnection connection = open("/api/user-backups", "GET");
        try {
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось получить список копий");
            }
            JSONArray backups = response.optJSONArray("backups");
            // A reply without a "backups" array yields an empty list instead of null.
            return backups == null ? new JSONArray() : backups;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The version goes into the JSON body as is; it passes through headerSafe only when it is used
     * as a header.
     */
    JSONObject registerDevice() throws Exception {
        requireSession();
        HttpURLConnection connection = open("/api/user-backups/device", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        JSONObject body = new JSONObject()
                .put("deviceId", deviceId()).put("name", deviceName())
                .put("appVersion", InstalledVersion.name(context));
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось зарегистрировать устройство");
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    File download(String id, String expectedFingerprint) throws Exception {
        requireSession();
        String recoveryKey = keys.get();
        if (recoveryKey.isEmpty()) {
            throw new IOException("Введите Recovery Key для восстановления");
        }
        // A null or empty expected fingerprint skips the key match. The id is checked only after
        // the key.
        if (expectedFingerprint != null && !expectedFingerprint.isEmpty()
                && !expectedFingerprint.equals(BackupCrypto.fingerprint(recoveryKey))) {
            throw new IOException("Этот Recovery Key не подходит к выбранной копии");
        }
        // Because of this pattern the id is a single path segment of letters, digits and hyphens
        // after "bkp_".
        if (id == null || !id.matches("bkp_[A-Za-z0-9-]{20,80}")) {
            throw new IOException("Некорректный идентификатор копии");
        }
        HttpURLConnection connection = open("/api/user-backups/" + id, "GET");
        // The temp file is created before the status check so the catch below removes it on every
        // failure.
        File target = File.createTempFile("skazka-remote-", ".skb", context.getCacheDir());
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw apiError(connection, responseJson(connection), "Копия временно недоступна");
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes here. copy
            // still enforces the cap.
            if (connection.getContentLengthLong() > MAX_ENCRYPTED_BYTES) {
                throw new IOException("Серверная копия превышает допустимый размер");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                copy(input, output, MAX_ENCRYPTED_BYTES);
            }
            String expected = connection.getHeaderField("X-Backup-Sha256");
            // The header must be exactly 64 hex digits and match the written file's hash, ignoring
            // case.
            if (expected == null || !expected.matches("[a-fA-F0-9]{64}")
                    || !expected.equalsIgnoreCase(BackupCrypto.sha256(target))) {
                throw new IOException("Серверная копия не прошла проверку SHA-256");
            }
            return target;
        } catch (Throwable e) {
            target.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    String restore(String id, String expectedFingerprint, String mode) throws Exception {
        File encrypted = download(id, expectedFingerprint);
        try {
            String recoveryKey = keys.get();
            // Full mode hands the whole file to FullBackupArchive. Otherwise the payload is
            // decrypted in memory with a 128 MiB cap and inserted as JSON records.
            if ("full".equals(mode)) {
                return FullBackupArchive.restoreEncrypted(context, encrypted, recoveryKey).summary();
            }
            byte[] plainBytes = BackupCrypto.decrypt(encrypted, recoveryKey, BackupData.LIMIT);
            try {
                JSONObject plain = BackupData.parse(new ByteArrayInputStream(plainBytes));
                return "Добавлено записей: " + BackupData.restore(context, plain);
            } finally {
                // Zeroes the plaintext even when parsing or inserting throws.
                Arrays.fill(plainBytes, (byte) 0);
            }
        } finally {
            // The downloaded encrypted copy is removed on every path, whether restore succeeds or
            // fails.
            encrypted.delete();
        }
    }

    void delete(String id) throws Exception {
        requireSession();
        // Same id rule as download, applied before any request.
        if (id == null || !id.matches("bkp_[A-Za-z0-9-]{20,80}")) {
            throw new IOException("Некорректный идентификатор копии");
        }
        HttpURLConnection connection = open("/api/user-backups/" + id, "DELETE");
        try {
            JSONObject response = responseJson(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || !response.optBoolean("ok")) {
                throw apiError(connection, response, "Не удалось удалить копию");
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        String base = account.sessionBase();
        String token = account.token();
        if (!account.isSignedIn() || token.isEmpty() || base.isEmpty()) {
            throw new IOException("Войдите в аккаунт Grouple");
        }
        URL configured = new URL(base);
        // The base must use https and carry no user info.
        if (!"https".equalsIgnoreCase(configured.getProtocol()) || configured.getUserInfo() != null) {
            throw new IOException("Небезопасный адрес Grouple");
        }
        URL target = new URL(base.replaceAll("/+$", "") + path);
        if (!target.getHost().equalsIgnoreCase(configured.getHost())) {
            throw new IOException("Некорректный адрес Grouple");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        // A long read timeout of 180 s leaves room for large transfers; connecting must succeed
        // within 15 s.
        connection.setReadTimeout(180_000);
        // Redirects are not followed, so a 3xx reply reaches the callers' status checks as a
        // failure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        connection.setRequestProperty("User-Agent",
                "Skazka-Hub/" + headerSafe(InstalledVersion.name(context), 72) + " Android");
        return connection;
    }

    private void requireSession() throws IOException {
        if (!available()) throw new IOException("Войдите в аккаунт Grouple для серверных копий");
    }

    private static JSONObject responseJson(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        // Statuses 200–399 read the normal stream and others the error stream. No stream or an
        // empty body yields an empty JSONObject, while non-JSON text throws from the JSONObject
        // constructor.
        InputStream input = code >= 200 && code < 400
                ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) return new JSONObject();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = input) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The size is checked before each write, so the buffer never holds more than
                // JSON_LIMIT bytes.
                if (output.size() + read > JSON_LIMIT) {
                    throw new IOException("Слишком большой ответ Grouple");
                }
                output.write(buffer, 0, read);
            }
        }
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Known server error codes map to fixed messages. Others become the fallback with status and
     * code, for example "fallback (HTTP 500, x)". It returns the exception so callers write throw
     * apiError(...).
     */
    private static IOException apiError(HttpURLConnection connection, JSONObject response,
                                        String fallback) throws IOException {
        String code = response.optString("error");
        String message;
        if ("unauthorized".equals(code)) {
            message = "Сессия Grouple истекла. Войдите снова";
        } else if ("device_revoked".equals(code)) {
            message = "Доступ этого устройства к резервным копиям отозван";
        } else if ("backup_too_large".equals(code)) {
            message = "Резервная копия превышает лимит сервера";
        } else if ("backup_copy_unavailable".equals(code)) {
            message = "Копия отсутствует на HOSTKEY и временно не может быть собрана из Telegram";
        } else {
            message = fallback + " (HTTP " + connection.getResponseCode()
                    + (code.isEmpty() ? "" : ", " + code) + ")";
        }
        return new IOException(message);
    }

    private static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked once per chunk, so cancelling a worker thread stops a long transfer at the
            // next read.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Операция отменена");
            total += read;
            // The total is compared before writing, so no chunk that crosses the limit reaches the
            // output.
            if (total > limit) throw new IOException("Превышен лимит резервной копии");
            output.write(buffer, 0, read);
        }
        return total;
    }

    private static String headerSafe(String value, int max) {
        // Characters outside the allowed set become underscores, so "1.2 beta" yields "1.2_beta".
        // The result is then cut to max chars.
        String safe = (value == null ? "" : value).replaceAll("[^A-Za-z0-9._+()/-]", "_");
        return safe.length() <= max ? safe : safe.substring(0, max);
    }

    private static String safeMessage(Exception error) {
        String value = error.getMessage();
        // A missing or blank message falls back to a fixed text. Line breaks are flattened and the
        // text is cut to 180 chars for storage in preferences.
        if (value == null || value.trim().isEmpty()) return "Серверная копия не создана";
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() <= 180 ? value : value.substring(0, 180);
    }
}
