/*
 * Fetches, downloads, verifies and offers to install the canonical Skazka Hub APK from the legacy
 * package. fetch reads UpdatePolicy.CANONICAL_FEED through UpdateClient.connect, so the same
 * address checks and redirect rules apply, and parses it with UpdatePolicy for the canonical
 * package. download writes migration.part next to the update APK and moves it over migration.apk
 * only after verify passes. verify checks size and SHA-256, then the package, version, Android
 * version and that the only signer is PackageMigration.EXPECTED_CERT_SHA256. UpdateProvider serves
 * the file as /migration.apk for the system installer.
 */
package me.zaza.reader;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Callers run fetch, then download with the Descriptor it returns, then start installIntent, all
 * tied together by the single path that apk gives. download only fills that path after verify
 * accepts the bytes, so an existing migration.apk is either absent or one that passed verify,
 * although only against the Descriptor used at that time. Calling verify again with a fresh
 * Descriptor checks that file before it is offered. installIntent builds its URI without touching
 * the file, so it is only useful after a successful download.
 */
final class PackageMigrationInstall {
    private PackageMigrationInstall() {}

    /** A release manifest for the canonical package; name is its version name. */
    static final class Descriptor {
        final UpdatePolicy policy;
        final String name;

        Descriptor(UpdatePolicy policy) {
            this.policy = policy;
            name = policy.name;
        }
    }

    static Descriptor fetch() throws Exception {
        HttpURLConnection connection = UpdateClient.connect(UpdatePolicy.CANONICAL_FEED);
        String manifest;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The same 64 KiB cap as UpdateClient.check.
                if (output.size() + read > 64 * 1024) throw new IOException("Слишком большой файл обновления");
                output.write(buffer, 0, read);
            }
            manifest = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        return new Descriptor(new UpdatePolicy(new JSONObject(manifest), PackageMigration.CANONICAL_PACKAGE));
    }

    static File apk(Context context) {
        return new File(context.getFilesDir(), "updates/migration.apk");
    }

    static void download(Context context, Descriptor descriptor) throws Exception {
        File destination = apk(context);
        // The part file sits in the same folder as the target, so the ATOMIC_MOVE below is a
        // rename within one file system and does not fail for crossing volumes.
        File temporaryFile = new File(destination.getParentFile(), "migration.part");
        try {
            if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) {
                throw new IOException("Не удалось создать папку обновления");
            }
            HttpURLConnection connection = UpdateClient.connect(descriptor.policy.url);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The running total stops the download as soon as it passes either the
                    // declared size or the global cap. For a declared size of 1000, reaching 1001
                    // bytes throws at once. A short body passes this loop, and verify's length
                    // check rejects it later.
                    if (total > descriptor.policy.size || total > UpdatePolicy.LIMIT) {
                        throw new IOException("Неверный размер APK");
                    }
                    output.write(buffer, 0, read);
                }
                // The bytes are flushed to disk before hashing and moving, so the file that is
                // renamed holds exactly what was verified.
                output.getFD().sync();
            } finally {
                connection.disconnect();
            }
            verify(context, temporaryFile, descriptor);
            // REPLACE_EXISTING swaps out an older migration.apk, and the atomic rename means the
            // install path never shows a half-written file.
            Files.move(temporaryFile.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable error) {
            temporaryFile.delete();
            throw error;
        }
    }

    static void verify(Context context, File file, Descriptor descriptor) throws Exception {
        UpdatePolicy policy = descriptor.policy;
        // Thanks to short-circuiting, the whole file is hashed only when its length already
        // matches.
        if (file.length() != policy.size || !UpdateClient.hash(file).equals(policy.sha)) {
            throw new IOException("Файл APK повреждён или не соответствует версии");
        }
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // getPackageArchiveInfo returns null for an archive it cannot parse. A minSdkVersion above
        // this device's SDK_INT would make the install fail, so such an APK is refused here.
        if (archive == null
                || !PackageMigration.CANONICAL_PACKAGE.equals(archive.packageName)
                || archive.getLongVersionCode() != policy.code
                || !Objects.equals(archive.versionName, policy.name)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("APK не подходит для переезда на Skazka Hub");
        }
        Set<String> signers = new HashSet<>();
        if (archive.signingInfo != null) {
            for (Signature signature : archive.signingInfo.getApkContentsSigners()) {
                StringBuilder hex = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // Masking with 0xff keeps each byte unsigned and writes it as two lowercase
                    // digits, so a byte of -1 becomes "ff" and not "ffffffff".
                    hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                signers.add(hex.toString());
            }
        }
        // Set equality demands exactly one signer with the expected digest. No signing info gives
        // an empty set, and an extra signer makes the set larger; both are rejected.
        if (!signers.equals(Set.of(PackageMigration.EXPECTED_CERT_SHA256))) {
            throw new IOException("Подпись APK не совпадает с сертификатом Skazka Hub");
        }
    }

    /** Like UpdateUi's install intent, for the file UpdateProvider serves as /migration.apk. */
    static Intent installIntent(Context context) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".updates/migration.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Adding the same URI as ClipData lets the read grant flag also cover the URI through the
        // clip data, as well as through the data field.
        install.setClipData(ClipData.newRawUri("APK", uri));
        return install;
    }
}
