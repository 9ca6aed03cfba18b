// Stands for the device's AndroidKeyStore: a JCA provider of that name whose KeyStore holds key pairs in
// memory (for the life of the process, as the device keeps them) and whose EC KeyPairGenerator makes a pair
// under the alias and curve of a KeyGenParameterSpec. A pair's certificate carries its public key only.
package app.obdador.vcardr.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the AndroidKeyStore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    /**
     * In this stub, the certificate is a bare holder for the public key, and verify always throws.
     * The device's AndroidKeyStore instead returns a self-signed X.509 certificate.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("PublicKey") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("not signed")
        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads from no stream")
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineGetCertificateAlias(cert: Certificate): String? = pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * The creation date throws here, while the device keystore returns the date the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
        /**
         * Importing keys throws here, while the device keystore accepts imported keys under a
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("A KeyGenParameterSpec is required to initialize this KeyPairGenerator")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyPairGenerator not initialized" }
            // With no curve named, the device's default EC key is P-256.
            val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")
            // This produces a plain software pair whose private key can be exported, and the
            // spec's purposes, digests and user-authentication rules are not enforced. On a
            // device, the private key stays inside the keystore.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            pairs[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val pairs = ConcurrentHashMap<String, KeyPair>()
    }
}
