/*
 * Signs with one long-lived elliptic-curve key pair held in the Android keystore under a fixed
 * alias, and derives a signer identifier from its public half. keyPair creates the key on first
 * use and reloads it on every later call. signerId depends on keyPair, so the identifier stays the
 * same for as long as the key is kept.
 */
package me.zaza.reader;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

final class GroupleSigning {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "grouple-transport-v1";

    private GroupleSigning() {}

    /**
     * Synchronized so that two first callers cannot both find the alias missing and each generate
     * a key, one overwriting the other.
     */
    static synchronized KeyPair keyPair() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // The keystore has to be loaded before the first lookup, and the platform keystore takes
        // no input stream, so null is passed.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            // Generating through the keystore provider also stores the pair under the alias, so
            // the next call goes down the lookup path below.
            return generator.generateKeyPair();
        }
        PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
        Certificate certificate = store.getCertificate(ALIAS);
        if (key == null || certificate == null) {
            throw new IllegalStateException("Ключ Grouple недоступен");
        }
        // The keystore gives the public key only through the certificate stored with the private
        // key.
        PublicKey publicKey = certificate.getPublicKey();
        return new KeyPair(publicKey, key);
    }

    /**
     * Hashes the encoded public key through GrouplePackage.sha256Hex, so the identifier changes
     * only if the keystore entry is replaced.
     */
    static String signerId() throws Exception {
        return GrouplePackage.sha256Hex(keyPair().getPublic().getEncoded());
    }
}
