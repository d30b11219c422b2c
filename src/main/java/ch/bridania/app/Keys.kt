/*
 * Keeps one EC signing key pair in the Android Keystore under a fixed alias and creates it on
 * first use. Both public functions go through ensure, so they work in any order and later calls
 * reuse the stored entry.
 */
package ch.bridania.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object Keys {
    /**
     * Changing this alias makes ensure create a new key, so earlier public keys stop matching.
     */
    private const val ALIAS = "battito_device_key"

    /**
     * The keystore is loaded on every call, because AndroidKeyStore must be loaded before it can
     * be queried.
     */
    private fun ensure(): KeyPair {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (ks.containsAlias(ALIAS)) {
            // The stored entry holds a certificate, so the public key is read from that
            // certificate.
            val e = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            return KeyPair(e.certificate.publicKey, e.privateKey)
        }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // The key may only sign, on secp256r1 with SHA-256, which matches SHA256withECDSA in sign.
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        // Generating the pair also stores it under ALIAS for later calls.
        return gen.generateKeyPair()
    }

    /** DER-SubjectPublicKeyInfo, base64. */
    fun publicKeyB64(): String =
        Base64.encodeToString(ensure().public.encoded, Base64.NO_WRAP)

    /** Signiert die Bytes mit SHA256withECDSA im AndroidKeyStore-Schlüssel; base64-DER-Signatur. */
    fun sign(data: ByteArray): String {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(ensure().private)
        s.update(data)
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP)
    }
}
