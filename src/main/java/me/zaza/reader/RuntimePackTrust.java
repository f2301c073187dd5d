/*
 * Checks signed runtime-pack envelopes and rejects anything that does not pass. The JSON envelope
 * is first checked for format, schema and keyId, and then a key is chosen: either the built-in key
 * matching keyId or one supplied by the caller. After the algorithm check, the base64 payload and
 * signature are decoded, the signature over the payload bytes is verified, and only then is the
 * payload parsed into a RuntimePack. Every rejection or corruption surfaces as an IOException.
 * Verified bundles the pack with the original envelope bytes, which RuntimePackStore writes to
 * disk and re-verifies on later reads.
 */
package me.zaza.reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** Fail-closed Ed25519 verifier for remote runtime-pack envelopes. */
final class RuntimePackTrust {

    static final String ENVELOPE_FORMAT = "grouple-runtime-envelope";
    static final int ENVELOPE_SCHEMA = 1;
    static final String KEY_ID = "runtime-v1";
    static final String ALGORITHM = "Ed25519";
    /**
     * 393216 bytes; RuntimePackStore also uses this limit when reading stored files.
     */
    static final int MAX_ENVELOPE_BYTES = 384 * 1024;

    // X.509 SubjectPublicKeyInfo of the trusted Ed25519 public key.
    private static final String ROOT_V1_SPKI_B64 =
            "MCowBQYDK2VwAyEA3NZzgsW+D+9IYnJ8zUJlIIvBEw4BbJlw4nIngmV1PkU=";

    private RuntimePackTrust() {}

    /**
     * Only keyIds known to trustedKey are accepted; an unknown id is rejected before any
     * cryptography runs.
     */
    static Verified verifyRemote(byte[] envelopeBytes, long installedVersionCode) throws IOException {
        JSONObject o = parseEnvelope(envelopeBytes);
        String keyId = o.optString("keyId", "");
        byte[] key = trustedKey(keyId);
        if (key == null) throw new IOException("Runtime Pack подписан неизвестным ключом: " + keyId);
        return verifyParsed(envelopeBytes, o, installedVersionCode, keyId, key);
    }

    /** Verifies against a caller-supplied key; the envelope's keyId must match the expected one. */
    static Verified verifyRemoteWithKey(byte[] envelopeBytes, long installedVersionCode,
                                        String expectedKeyId, byte[] keyBytes) throws IOException {
        JSONObject o = parseEnvelope(envelopeBytes);
        String keyId = o.optString("keyId", "");
        // Requires an exact match, so an envelope cannot name a key other than the one the caller
        // supplied.
        if (!expectedKeyId.equals(keyId)) {
            throw new IOException("Runtime Pack подписан неожиданным ключом");
        }
        return verifyParsed(envelopeBytes, o, installedVersionCode, keyId, keyBytes);
    }

    private static Verified verifyParsed(byte[] envelopeBytes, JSONObject o,
                                         long installedVersionCode, String keyId,
                                         byte[] key) throws IOException {
        // A missing algorithm field reads as an empty string and is rejected.
        if (!ALGORITHM.equals(o.optString("algorithm"))) {
            throw new IOException("Неподдерживаемый алгоритм подписи Runtime Pack");
        }

        byte[] payloadBytes;
        byte[] signature;
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            payloadBytes = decoder.decode(o.getString("payload"));
            signature = decoder.decode(o.getString("signature"));
        } catch (Exception e) {
            throw new IOException("Повреждены данные подписи Runtime Pack", e);
        }
        // The payload may be 1 to 262144 bytes after decoding.
        if (payloadBytes.length == 0 || payloadBytes.length > 262144) {
            throw new IOException("Некорректный размер полезной нагрузки Runtime Pack");
        }
        // Ed25519 signatures are always 64 bytes.
        if (signature.length != 64) {
            throw new IOException("Некорректная длина подписи Runtime Pack");
        }

        try {
            PublicKey publicKey = publicKey(key);
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers only the decoded payload, not envelope fields such as keyId or
            // format.
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) {
                throw new IOException("Подпись Runtime Pack недействительна");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Не удалось проверить подпись Runtime Pack", e);
        }

        // The payload is parsed only after the signature has passed; the installed version code is
        // passed through to RuntimePack.parse.
        RuntimePack pack = RuntimePack.parse(payloadBytes, installedVersionCode);
        // Keeps the whole envelope rather than the payload, so the store can persist it and verify
        // it again.
        return new Verified(pack, envelopeBytes, keyId);
    }

    private static JSONObject parseEnvelope(byte[] bytes) throws IOException {
        // Null, empty and oversized input is rejected before any decoding.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_ENVELOPE_BYTES) {
            throw new IOException("Некорректный размер подписанного Runtime Pack");
        }
        try {
            JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!ENVELOPE_FORMAT.equals(o.optString("format"))) {
                throw new IOException("Неизвестный формат конверта Runtime Pack");
            }
            if (o.optInt("schema", -1) != ENVELOPE_SCHEMA) {
                throw new IOException("Неподдерживаемая схема конверта Runtime Pack");
            }
            String keyId = o.optString("keyId", "").trim();
            // After trimming, keyId must be 1 to 64 characters.
            if (keyId.isEmpty() || keyId.length() > 64) {
                throw new IOException("Некорректный keyId Runtime Pack");
            }
            return o;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Подписанный Runtime Pack повреждён", e);
        }
    }

    private static byte[] trustedKey(String keyId) {
        // The key is decoded again on every call.
        if (KEY_ID.equals(keyId)) return Base64.getDecoder().decode(ROOT_V1_SPKI_B64);
        return null;
    }

    private static PublicKey publicKey(byte[] spki) throws Exception {
        Exception lastFailure = null;
        // Tries the algorithm name first, then the second identifier; the first factory that
        // builds the key wins.
        for (String jdkName : new String[] {ALGORITHM, "1.3.101.112"}) {
            try {
                KeyFactory factory = KeyFactory.getInstance(jdkName);
                return factory.generatePublic(new X509EncodedKeySpec(spki));
            } catch (Exception e) {
                // Keeps the first failure, not the last, as the one that is thrown.
                if (lastFailure == null) lastFailure = e;
            }
        }
        if (lastFailure == null) {
            lastFailure = new IOException("Ed25519 KeyFactory недоступен");
        }
        throw lastFailure;
    }

    /**
     * Immutable result of a successful check; the envelope is cloned, so later changes to the
     * caller's array do not alter what gets stored.
     */
    static final class Verified {
        final RuntimePack pack;
        final byte[] envelope;
        final String keyId;

        Verified(RuntimePack pack, byte[] envelope, String keyId) {
            this.pack = pack;
            this.envelope = envelope.clone();
            this.keyId = keyId;
        }
    }
}
