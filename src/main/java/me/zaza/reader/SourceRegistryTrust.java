/*
 * Checks a signed registry envelope and returns its contents only if every check passes.
 * verifyWithKey bounds the size, parses the outer JSON, pins the format, schema, key id and
 * algorithm, and Base64-decodes the payload and signature. It then checks the RSA signature over
 * the raw payload bytes, and only after that parses the payload and validates its revision, source
 * count and time window. Every failure is raised as IOException. Success yields a Verified
 * snapshot holding a re-parsed copy of the rows and a clone of the envelope.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceRegistryTrust {
    static final int SCHEMA = 1;
    static final String KEY_ID = "source-registry-v1";
    static final String ENVELOPE_FORMAT = "grouple-source-registry-envelope";
    static final String PAYLOAD_FORMAT = "grouple-source-registry";
    static final String ALGORITHM = "SHA256withRSA";
    static final int MAX_BYTES = 1024 * 1024;
    private static final String ROOT_SPKI_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp0QBtlhiWsWguuBGCfedjuythLFBJrcyANO7m8+wzuPP8OTudo5xfKt9Ysh71onITOavc7UDAmn36cvRg/cH2CL0U1qzLRWBiAy8Xmkfl4QS6YwNF0LA1uqIr5Gmein/DlQ8dhZM11z+V0Qe/yetyTqPJ0dxWT16iTlzjd470uReD45zqd41AZWY/C6YP8mfBi4d+L1rClPZQPMSVkpxIK3DP3UZ+wCe7ztlDySXemJkbFNzSl3jsDJRqSP/UjibT8eUULk1HQxVOXaBQMYIaeVxq6iPPN88RUm66mV+Hfae574UybwseKS4cy5BYpZ7fu4aJCGBI+85gYqd4USHfwIDAQAB";

    /**
     * Result of a successful check; generatedAt and expiresAt are epoch milliseconds from
     * parseTime.
     */
    static final class Verified {
        final long revision;
        final long generatedAt;
        final long expiresAt;
        final JSONArray rows;
        final byte[] envelope;
        Verified(long revision, long generatedAt, long expiresAt, JSONArray rows,
                byte[] envelope) {
            this.revision = revision;
            this.generatedAt = generatedAt;
            this.expiresAt = expiresAt;
            this.rows = rows;
            // Cloned so later writes to the caller's array cannot alter the stored envelope.
            this.envelope = envelope.clone();
        }

        boolean fresh(long now) {
            // Inclusive at the boundary, so now equal to expiresAt still counts as fresh; a
            // non-positive expiresAt means no expiry, though verifyWithKey never produces one.
            return expiresAt <= 0L || now <= expiresAt;
        }
    }

    private SourceRegistryTrust() {}

    static Verified verify(byte[] envelope) throws IOException {
        // Uses the embedded root key, decoding it again on every call.
        return verifyWithKey(envelope, KEY_ID,
                Base64.getDecoder().decode(ROOT_SPKI_B64));
    }

    static Verified verifyWithKey(byte[] envelope, String keyId,
            byte[] publicKey) throws IOException {
        // The size bound is checked before any parsing, which caps the work done on oversized
        // input.
        if (envelope == null || envelope.length == 0 || envelope.length > MAX_BYTES) {
            throw new IOException("Некорректный размер Source Registry");
        }
        JSONObject root;
        try {
            root = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Source Registry повреждён", e);
        }
        if (!ENVELOPE_FORMAT.equals(root.optString("format"))
                || root.optInt("schema", -1) != SCHEMA) {
            throw new IOException("Неподдерживаемый формат Source Registry");
        }
        // The algorithm is pinned here, so the envelope cannot select a different one.
        if (!keyId.equals(root.optString("keyId"))
                || !ALGORITHM.equals(root.optString("algorithm"))) {
            throw new IOException("Source Registry подписан неизвестным ключом");
        }
        byte[] payloadBytes;
        byte[] signature;
        try {
            // getString throws on a missing key and the decoder throws on invalid Base64; both
            // become IOException.
            payloadBytes = Base64.getDecoder().decode(root.getString("payload"));
            signature = Base64.getDecoder().decode(root.getString("signature"));
        } catch (Exception e) {
            throw new IOException("Повреждена подпись Source Registry", e);
        }
        if (payloadBytes.length == 0 || payloadBytes.length > MAX_BYTES
                || signature.length != 256) {
            throw new IOException("Некорректная подпись Source Registry");
        }
        try {
            PublicKey key = publicKey(publicKey);
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) {
                throw new IOException("Подпись Source Registry недействительна");
            }
        } catch (IOException e) {
            // Rethrown unchanged so the invalid-signature message is not wrapped as a generic
            // failure.
            throw e;
        } catch (Exception e) {
            // Covers malformed key bytes or an unavailable algorithm.
            throw new IOException("Не удалось проверить Source Registry", e);
        }
        JSONObject payload;
        try {
            payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Полезная нагрузка Source Registry повреждена", e);
        }
        if (!PAYLOAD_FORMAT.equals(payload.optString("format"))
                || payload.optInt("schema", -1) != SCHEMA) {
            throw new IOException("Некорректная полезная нагрузка Source Registry");
        }
        // A missing revision defaults to 0 and fails the check below.
        long revision = payload.optLong("revision", 0L);
        if (revision < 1L) throw new IOException("Некорректная revision Source Registry");
        JSONArray rows = payload.optJSONArray("sources");
        // Up to 500 entries are allowed, and an empty array passes.
        if (rows == null || rows.length() > 500) {
            throw new IOException("Некорректный список Source Registry");
        }
        long generatedAt = parseTime(payload.optString("generatedAt"));
        long expiresAt = parseTime(payload.optString("expiresAt"));
        // parseTime returns 0 on bad input, so a missing time fails here; expiry must be strictly
        // later, so generatedAt 1000 with expiresAt 1000 is rejected.
        if (generatedAt <= 0L || expiresAt <= generatedAt) {
            throw new IOException("Некорректный срок Source Registry");
        }
        JSONArray copy;
        try {
            // Round-tripping through text gives a deep copy detached from the payload object.
            copy = new JSONArray(rows.toString());
        } catch (Exception e) {
            throw new IOException("Не удалось скопировать Source Registry", e);
        }
        return new Verified(revision, generatedAt, expiresAt, copy, envelope);
    }

    private static long parseTime(String value) {
        // Expects ISO-8601 instants; 0 signals failure to callers.
        try { return Instant.parse(value).toEpochMilli(); }
        catch (Exception ignored) { return 0L; }
    }

    private static PublicKey publicKey(byte[] encoded) throws Exception {
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encoded));
    }
}
