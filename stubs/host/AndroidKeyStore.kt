// Stands in for Android's "AndroidKeyStore" JCA provider: EC key pairs made from a KeyGenParameterSpec, kept in memory.
package ch.bridania.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Only EC key pairs are registered, where the real provider also makes RSA keys; entries live in a
 * static map that install() empties, not in the device's keystore.
 */
class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Pair<KeyStore.PrivateKeyEntry, Date>>()

        /** A fresh, empty keystore; replaces one a test before left (keys and classes of another sandbox). */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) = entries[alias]?.first
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.first?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.first?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            entries[alias] = KeyStore.PrivateKeyEntry(key as PrivateKey, chain) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw KeyStoreException("encoded keys are not kept")
        /**
         * The real Android keystore stores trusted certificate entries; this stub refuses them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("certificate entries are not kept")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.first.certificate === cert }?.key
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        }

        /** Made by the first other EC provider (this one is added last) and stored under the spec's alias. */
        override fun generateKeyPair(): KeyPair {
            // The spec's purposes, digests and user-authentication settings are ignored, so any
            // operation works, and the private key's encoding can be read, unlike a real keystore
            // key.
            val s = checkNotNull(spec) { "not initialised" }
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return gen.generateKeyPair().also {
                entries[s.keystoreAlias] = KeyStore.PrivateKeyEntry(it.private, arrayOf<Certificate>(KeyCert(it.public))) to Date()
            }
        }
    }

    /** The entry's certificate: it carries the public key, nothing is signed or encoded. */
    class KeyCert(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * A real entry's certificate is a self-signed X.509 one that encodes and verifies.
         */
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("in-memory key without a certificate")
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "KeyCert(${key.algorithm})"
    }
}
