/*
 * Encrypts and decrypts .skb backup files with a key derived from the Recovery Key alone, so a
 * copy opens after a reinstall or on another device. The Recovery Key is 32 random bytes written
 * as Base32 in dash-separated groups of four; normalizeRecoveryKey accepts it in any case and with
 * spaces, dashes or line breaks, and throws on anything else. fingerprint is a one-way "rk1:" tag
 * of the key that can be shown or sent instead of it. The file is one self-contained stream:
 * a header (magic "SKB1", version, salt, nonce prefix, chunk size), then AES-256-GCM chunks whose
 * nonce carries the chunk number and a last-chunk flag, with the header as associated data. A
 * reordered, cut or altered file therefore fails its tag check. Every chunk checks interruption.
 */
package me.zaza.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BackupCrypto {
    private static final byte[] MAGIC = {'S', 'K', 'B', '1'};
    private static final int VERSION = 1;
    private static final int SALT = 16;
    private static final int PREFIX = 7;
    /** magic, version byte, salt, nonce prefix and the chunk size as a 4-byte int. */
    private static final int HEADER = MAGIC.length + 1 + SALT + PREFIX + 4;
    private static final int CHUNK = 1 << 20;
    private static final int TAG = 16;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupCrypto() {}

    /** 32 random bytes give 52 Base32 characters, returned already normalized. */
    static String generateRecoveryKey() throws IOException {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte value : bytes) {
            buffer = (buffer << 8) | (value & 0xff);
            bits += 8;
            while (bits >= 5) {
                text.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // The last 1 bit is padded with zeros to a full 5-bit character.
        if (bits > 0) text.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        Arrays.fill(bytes, (byte) 0);
        return normalizeRecoveryKey(text.toString());
    }

    /**
     * Uppercases, drops whitespace and dashes, requires 52 Base32 characters and regroups them as
     * "ABCD-EFGH-…".
     */
    static String normalizeRecoveryKey(String raw) throws IOException {
        String compact = raw == null ? "" : raw.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        if (!compact.matches("[A-Z2-7]{52}")) throw new IOException("Некорректный Recovery Key");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < compact.length(); i += 4) {
            if (i > 0) grouped.append('-');
            grouped.append(compact, i, i + 4);
        }
        return grouped.toString();
    }

    /** "rk1:" plus the first 16 bytes of a SHA-256 of the normalized key, base64url: 22 characters. */
    static String fingerprint(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("skazka-hub-recovery-fingerprint-v1:" + normalizeRecoveryKey(key))
                        .getBytes(StandardCharsets.US_ASCII));
        return "rk1:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Arrays.copyOf(digest, 16));
    }

    static String sha256(File file) throws Exception {
        return UpdateClient.hash(file);
    }

    static File encrypt(File dir, byte[] plain, String key) throws Exception {
        return encryptStream(dir, new ByteArrayInputStream(plain), key);
    }

    static File encryptFile(File dir, File plain, String key) throws Exception {
        try (InputStream in = new FileInputStream(plain)) {
            return encryptStream(dir, in, key);
        }
    }

    static byte[] decrypt(File enc, String key, long maxPlain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(enc)) {
            decrypt(in, key, out, maxPlain);
        }
        return out.toByteArray();
    }

    /** The plaintext goes to a temp file in dir, which is deleted unless decryption completes. */
    static File decryptToFile(File enc, String key, File dir, long maxPlain) throws Exception {
        File plain = File.createTempFile("skazka-plain-", ".tmp", dir);
        boolean complete = false;
        try (InputStream in = new FileInputStream(enc);
             FileOutputStream out = new FileOutputStream(plain)) {
            decrypt(in, key, out, maxPlain);
            out.getFD().sync();
            complete = true;
            return plain;
        } finally {
            if (!complete) plain.delete();
        }
    }

    /**
     * Every chunk but the last holds exactly CHUNK bytes; the last holds fewer (possibly none)
     * and carries the last flag, so the reader needs no look-ahead.
     */
    private static File encryptStream(File dir, InputStream in, String key) throws Exception {
        byte[] header = ByteBuffer.allocate(HEADER).put(MAGIC).put((byte) VERSION)
                .put(random(SALT)).put(random(PREFIX)).putInt(CHUNK).array();
        SecretKeySpec secret = derive(key, header);
        File encrypted = File.createTempFile("skazka-backup-", ".skb", dir);
        boolean complete = false;
        byte[] chunk = new byte[CHUNK];
        try (FileOutputStream out = new FileOutputStream(encrypted)) {
            out.write(header);
            for (int index = 0; ; index++) {
                checkCancelled();
                int length = readFully(in, chunk);
                boolean last = length < CHUNK;
                out.write(cipher(Cipher.ENCRYPT_MODE, secret, header, index, last)
                        .doFinal(chunk, 0, length));
                if (last) break;
            }
            out.getFD().sync();
            complete = true;
            return encrypted;
        } finally {
            Arrays.fill(chunk, (byte) 0);
            if (!complete) encrypted.delete();
        }
    }

    private static void decrypt(InputStream in, String key, OutputStream out, long maxPlain)
            throws Exception {
        byte[] header = new byte[HEADER];
        try {
            new DataInputStream(in).readFully(header);
        } catch (EOFException e) {
            throw new IOException("Файл не является резервной копией Skazka Hub");
        }
        ByteBuffer fields = ByteBuffer.wrap(header, MAGIC.length + 1 + SALT + PREFIX, 4);
        int chunkSize = fields.getInt();
        if (!Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC)
                || header[MAGIC.length] != VERSION || chunkSize < 1 || chunkSize > 16 << 20) {
            throw new IOException("Файл не является резервной копией Skazka Hub");
        }
        SecretKeySpec secret = derive(key, header);
        byte[] chunk = new byte[chunkSize + TAG];
        long total = 0;
        for (int index = 0; ; index++) {
            checkCancelled();
            int length = readFully(in, chunk);
            // Even an empty last chunk has its tag, so fewer bytes mean the file was cut.
            if (length < TAG) throw new IOException("Резервная копия обрезана или повреждена");
            boolean last = length < chunk.length;
            byte[] plain;
            try {
                plain = cipher(Cipher.DECRYPT_MODE, secret, header, index, last)
                        .doFinal(chunk, 0, length);
            } catch (AEADBadTagException e) {
                throw new IOException(index == 0
                        ? "Recovery Key не подходит к этой копии или файл повреждён"
                        : "Резервная копия обрезана или повреждена");
            }
            total += plain.length;
            if (total > maxPlain) throw new IOException("Резервная копия превышает допустимый размер");
            out.write(plain);
            Arrays.fill(plain, (byte) 0);
            if (last) break;
        }
        if (in.read() != -1) throw new IOException("Резервная копия повреждена");
    }

    /** The nonce is prefix(7) | chunk number(4) | last flag(1); the header is associated data. */
    private static Cipher cipher(int mode, SecretKeySpec secret, byte[] header, int index,
                                 boolean last) throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12)
                .put(header, MAGIC.length + 1 + SALT, PREFIX)
                .putInt(index).put((byte) (last ? 1 : 0)).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secret, new GCMParameterSpec(TAG * 8, nonce));
        cipher.updateAAD(header);
        return cipher;
    }

    /** HKDF-SHA256 (one output block) of the normalized key with the header's salt. */
    private static SecretKeySpec derive(String key, byte[] header) throws Exception {
        byte[] input = normalizeRecoveryKey(key).getBytes(StandardCharsets.US_ASCII);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(header, MAGIC.length + 1, SALT, "HmacSHA256"));
        byte[] pseudo = mac.doFinal(input);
        mac.init(new SecretKeySpec(pseudo, "HmacSHA256"));
        mac.update("skazka-hub-backup-v1".getBytes(StandardCharsets.US_ASCII));
        byte[] derived = mac.doFinal(new byte[] {1});
        Arrays.fill(pseudo, (byte) 0);
        Arrays.fill(input, (byte) 0);
        return new SecretKeySpec(derived, "AES");
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        for (int read; total < buffer.length
                && (read = in.read(buffer, total, buffer.length - total)) != -1; ) {
            total += read;
        }
        return total;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Операция отменена");
    }
}
