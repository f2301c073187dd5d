/*
 * Keeps the recovery key that encrypts backups, stored in the backup-settings preferences as an
 * envelope sealed with an AES-GCM key held in the Android Keystore under a fixed alias. save
 * normalizes and encrypts the key, get decrypts and normalizes it, and ensure generates one the
 * first time it is needed. hasKey only checks that an envelope exists, without decrypting it. The
 * package name is authenticated as associated data, so decryption fails if it differs.
 */
package me.zaza.reader;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class BackupKeyStore {
    private static final String ALIAS = "skazka-hub-backup-recovery-v1";
    private static final String PREF_KEY = "recoveryKeyEnvelope";
    private final Context context;

    BackupKeyStore(Context context) {
        // The application context is kept rather than the caller's, so the store does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
    }

    boolean hasKey() {
        return !BackupJob.prefs(context).getString(PREF_KEY, "").isEmpty();
    }

    String ensure() throws Exception {
        String current = get();
        if (!current.isEmpty()) return current;
        // get keeps an envelope it cannot read for now; a new key must not replace it.
        if (hasKey()) throw new IllegalStateException("Recovery Key сейчас недоступен, повторите позже");
        String generated = BackupCrypto.generateRecoveryKey();
        save(generated);
        return generated;
    }

    void save(String recoveryKey) throws Exception {
        String normalized = BackupCrypto.normalizeRecoveryKey(recoveryKey);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, because the Keystore key requires randomized encryption. The cipher
        // generates a fresh IV each time, which getIV reads back for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(aad());
        byte[] encrypted = cipher.doFinal(normalized.getBytes(StandardCharsets.US_ASCII));
        // Stored as "<iv>.<ciphertext>", both URL-safe Base64 without padding.
        String envelope = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                + "." + Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // commit is used so a failed write can be detected and reported as an exception.
        boolean stored = BackupJob.prefs(context).edit().putString(PREF_KEY, envelope).commit();
        if (!stored) throw new IllegalStateException("Не удалось сохранить Recovery Key");
    }

    String get() {
        String envelope = BackupJob.prefs(context).getString(PREF_KEY, "");
        if (envelope.isEmpty()) return "";
        try {
            // A limit of 2 splits only at the first dot, separating IV from ciphertext.
            String[] parts = envelope.split("\\.", 2);
            if (parts.length != 2) throw new IllegalStateException("bad envelope");
            byte[] iv = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] ciphertext = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is checked, so any change to the IV, ciphertext or associated data
            // makes doFinal throw and sends control to the catch below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad());
            String key = new String(cipher.doFinal(ciphertext), StandardCharsets.US_ASCII);
            return BackupCrypto.normalizeRecoveryKey(key);
        } catch (AEADBadTagException | IllegalArgumentException | IllegalStateException ignored) {
            // An unreadable envelope is dropped so a new key can be set up.
            BackupJob.prefs(context).edit().remove(PREF_KEY).apply();
            return "";
        } catch (Exception ignored) {
            // A Keystore or provider failure keeps the envelope, so the key can be read later.
            return "";
        }
    }

    String fingerprint() {
        String key = get();
        if (key.isEmpty()) return "";
        try {
            return BackupCrypto.fingerprint(key);
        } catch (Exception ignored) {
            return "";
        }
    }

    private byte[] aad() {
        return (context.getPackageName() + ":backup-recovery")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The Keystore key is created on first use and reused afterwards. load(null) must be called
     * before the AndroidKeyStore can be queried.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key existing = keyStore.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
