/*
 * Fetches a JSON update manifest for this app, caches it in shared preferences, can post a
 * notification when it names a newer build, and downloads and verifies the APK it points to. check
 * and download share the BUSY flag, so only one network operation runs at a time. Both go through
 * connect, which follows redirects by hand and checks each address with UpdatePolicy.transfer.
 * check stores the raw manifest text, which available parses back into a policy. download writes
 * update.part and moves it over update.apk only after verify passes. auto and UpdateJob run check
 * on the single-thread EXEC.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateClient {
    /**
     * With a single worker thread, checks queued by auto and by UpdateJob run one after another,
     * never side by side.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Guard shared by check and download: whichever call wins compareAndSet runs, and each clears
     * the flag in its finally block. A check that loses returns silently, while a download that
     * loses throws.
     */
    static final AtomicBoolean BUSY = new AtomicBoolean();

    static SharedPreferences prefs(Context context) {
        // A private preferences file holding manifest, checkedAt, attemptAt, error, notified,
        // downloaded and automatic.
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    static File file(Context context) {
        // update.part is written in this file's parent directory, so the final move in download
        // stays within one directory.
        return new File(context.getFilesDir(), "updates/update.apk");
    }

    static long installed(Context context) throws Exception {
        return InstalledVersion.code(context);
    }

    static UpdatePolicy available(Context context) {
        // Rebuilds the policy from the text last stored by check, or from "{}" when nothing is
        // stored. Any failure in parsing or in the UpdatePolicy constructor yields null.
        try {
            return new UpdatePolicy(new JSONObject(prefs(context).getString("manifest", "{}")), context.getPackageName());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Redirects are followed by hand so that every hop is checked against the allowed addresses.
    static HttpURLConnection connect(String address) throws Exception {
        // Allows six requests at most, so up to five redirects are followed. For example, with
        // A→B→C→D→E→F the sixth request to F must answer 200, and if F redirects again the loop
        // ends and throws.
        for (int redirect = 0, maximum = 6; redirect < maximum; redirect++) {
            // Runs at the top of every pass, so a redirect target is checked once it has been
            // resolved and before it is contacted.
            if (!UpdatePolicy.transfer(address)) {
                throw new IOException("Неизвестный адрес обновления");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("User-Agent", "SkazkaHub-Updater");
            // Asking for an unencoded body keeps the bytes read from the stream equal to the body
            // size that the callers' limits count.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code;
            try {
                // getResponseCode sends the request; if it fails, the connection is released
                // before the error is rethrown.
                code = connection.getResponseCode();
            } catch (IOException error) {
                connection.disconnect();
                throw error;
            }
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Пустое перенаправление");
                }
                address = URI.create(address).resolve(location).toString();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new IOException("Файл обновления ещё не опубликован или недоступен");
                }
                throw new IOException("Сервер обновлений: HTTP " + code);
            }
            // The caller owns the returned connection and must disconnect it.
            return connection;
        }
        throw new IOException("Слишком много перенаправлений");
    }

    static void check(Context context, boolean notify) {
        if (!BUSY.compareAndSet(false, true)) return;
        try {
            String manifest = null;
            Exception failure = null;
            UpdatePolicy policy = null;
            // Candidates are tried in order. The first that downloads and parses into an
            // UpdatePolicy ends the loop, and a failing one only records its exception.
            for (String candidate : UpdatePolicy.feedCandidates(context.getPackageName())) {
                try {
                    HttpURLConnection connection = connect(candidate);
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Caps the manifest at 64 KiB: with 60 KiB already buffered, a further
                            // 8 KiB read would make 68 KiB, so this candidate fails.
                            if (output.size() + read > 64 * 1024) {
                                throw new IOException("Слишком большой файл обновления");
                            }
                            output.write(buffer, 0, read);
                        }
                        manifest = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    } finally {
                        connection.disconnect();
                    }
                    policy = new UpdatePolicy(new JSONObject(manifest), context.getPackageName());
                    break;
                } catch (Exception candidateFailure) {
                    failure = candidateFailure;
                }
            }
            if (policy == null || manifest == null) {
                // Rethrows the last candidate's exception. The generic error is used only when
                // there were no candidates at all.
                throw failure == null ? new IOException("Не удалось получить файл обновления") : failure;
            }
            // The raw text is stored so that available can rebuild the policy later, and a
            // successful fetch clears the previous error.
            prefs(context).edit()
                    .putString("manifest", manifest)
                    .putLong("checkedAt", System.currentTimeMillis())
                    .putString("error", "")
                    .apply();
            // A notification is posted only if the caller asked for one, automatic updates are on,
            // the build is newer and compatible, its code has not been notified before and the
            // notification permission is granted. Comparing with notified gives at most one
            // notification per version code.
            if (!notify
                    || !prefs(context).getBoolean("automatic", true)
                    || !policy.newer(installed(context), Build.VERSION.SDK_INT)
                    || prefs(context).getLong("notified", 0) == policy.code
                    || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            android.app.NotificationManager manager =
                    context.getSystemService(android.app.NotificationManager.class);
            // Creating a channel that already exists with the same ID does not add a second one,
            // so this step runs on every notification.
            manager.createNotificationChannel(new android.app.NotificationChannel(
                    "app-updates", "Обновления приложения", android.app.NotificationManager.IMPORTANCE_DEFAULT));
            // Request code 42 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post,
            // and its extra carries openUpdates=true to MainActivity.
            android.app.PendingIntent open = android.app.PendingIntent.getActivity(
                    context,
                    42,
                    new Intent(context, MainActivity.class).putExtra("openUpdates", true),
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            manager.notify(42, new android.app.Notification.Builder(context, "app-updates")
                    .setSmallIcon(R.drawable.ic_reader)
                    .setContentTitle("Доступна Skazka Hub " + policy.name)
                    .setContentText("Нажмите, чтобы скачать обновление")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            // Recorded only after the notification has been posted.
            prefs(context).edit().putLong("notified", policy.code).apply();
        } catch (Exception error) {
            // Every failure, from the network, the JSON or the notification code, is stored as
            // short text for display.
            prefs(context).edit().putString("error", message(error)).apply();
        } finally {
            // Written on success and on failure alike; auto compares this time against its 24-hour
            // interval.
            prefs(context).edit().putLong("attemptAt", System.currentTimeMillis()).apply();
            BUSY.set(false);
        }
    }

    static String message(Exception error) {
        // Timeouts and unknown hosts get fixed texts. Otherwise the exception message is used, cut
        // to 180 characters, with a fixed text when the message is null.
        return error instanceof SocketTimeoutException ? "Истекло время ожидания. Повторите проверку."
                : error instanceof UnknownHostException ? "Нет соединения с сервером обновлений."
                : error.getMessage() == null ? "Не удалось проверить обновление"
                : error.getMessage().substring(0, Math.min(180, error.getMessage().length()));
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Lower-case two-digit hex turns the 32-byte digest into 64 characters, which are compared
        // exactly with policy.sha.
        for (byte byteValue : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", byteValue & 0xff));
        return result.toString();
    }

    static void verify(Context context, File downloadedFile, UpdatePolicy policy) throws Exception {
        // The exact length and the hash are checked before the package manager parses the file.
        if (downloadedFile.length() != policy.size || !hash(downloadedFile).equals(policy.sha)) {
            throw new IOException("Файл APK повреждён или не соответствует версии");
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(downloadedFile.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        // The archive must be this package, carry exactly the manifest's version code and name, be
        // newer than the installed build, and allow the running SDK level.
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != policy.code
                || !Objects.equals(archive.versionName, policy.name)
                || archive.getLongVersionCode() <= current.getLongVersionCode()
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("APK не подходит для обновления этого приложения");
        }
        // Signers are compared as sets of their string forms, so their order does not matter, but
        // each set must match exactly.
        if (archive.signingInfo == null
                || current.signingInfo == null
                || !signers(archive.signingInfo).equals(signers(current.signingInfo))) {
            throw new IOException("Подпись APK отличается от установленного приложения");
        }
    }

    static Set<String> signers(android.content.pm.SigningInfo information) {
        Set<String> result = new HashSet<>();
        for (android.content.pm.Signature signature : information.getApkContentsSigners()) {
            result.add(signature.toCharsString());
        }
        return result;
    }

    static void download(Context context, UpdatePolicy policy) throws Exception {
        if (!BUSY.compareAndSet(false, true)) {
            throw new IOException("Другая проверка или загрузка уже выполняется");
        }
        File destination = file(context);
        File temporaryFile = new File(destination.getParentFile(), "update.part");
        try {
            // Compares the policy with the installed version again at download time, in case the
            // app was updated after the manifest was fetched.
            if (!policy.newer(installed(context), Build.VERSION.SDK_INT)) {
                throw new IOException("Более новая совместимая версия не найдена");
            }
            if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) {
                throw new IOException("Не удалось создать папку обновления");
            }
            HttpURLConnection connection = connect(policy.url);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                // Stops as soon as the running total passes the manifest size or 100 MiB,
                // whichever is smaller. A file shorter than the manifest size is rejected later by
                // the exact length check in verify.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    if (total > policy.size || total > UpdatePolicy.LIMIT) {
                        throw new IOException("Неверный размер APK");
                    }
                    output.write(buffer, 0, read);
                }
                // Flushes the bytes to storage before they are hashed and moved.
                output.getFD().sync();
            } finally {
                connection.disconnect();
            }
            verify(context, temporaryFile, policy);
            // An atomic move within one directory, so update.apk is replaced in a single step.
            Files.move(temporaryFile.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            prefs(context).edit().putLong("downloaded", policy.code).putString("error", "").apply();
        } catch (Throwable error) {
            temporaryFile.delete();
            throw error;
        } finally {
            BUSY.set(false);
        }
    }

    /**
     * Makes sure the daily job is scheduled, and runs a check at once if the last attempt was more
     * than 24 hours ago. When attemptAt was never set it reads as 0, so the first call always
     * checks.
     */
    static void auto(Context context) {
        Context application = context.getApplicationContext();
        UpdateJob.schedule(application);
        if (prefs(application).getBoolean("automatic", true)
                && System.currentTimeMillis() - prefs(application).getLong("attemptAt", 0) > 24L * 60L * 60L * 1000L) {
            EXEC.execute(() -> check(application, true));
        }
    }
}
