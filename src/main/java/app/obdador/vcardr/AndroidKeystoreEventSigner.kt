/*
 * Signs outgoing event requests with an EC P-256 key that lives in the Android keystore under the
 * given alias. The keystore is loaded once when the object is built, and the key pair is created
 * only the first time the public or private key is read. Both accessors call ensureKey first, so
 * either one can run before the other. headers builds the canonical bytes through
 * EventCanonicalRequest and signs them with SHA256withECDSA. It then returns the public key,
 * timestamp, nonce and signature as four headers, with every binary value in unpadded URL-safe
 * Base64.
 */
package app.obdador.vcardr

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant

class AndroidKeystoreEventSigner(
    private val alias: String = DEFAULT_ALIAS
) : EventRequestSigner {
    /**
     * AndroidKeyStore is loaded with null because it takes no stream or password, and this one
     * instance serves every accessor.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override val publicKeySpkiBase64Url: String
        get() {
            ensureKey()
            return Base64.encodeToString(
                keyStore.getCertificate(alias).publicKey.encoded,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
        }

    override fun headers(
        method: String,
        path: String,
        body: ByteArray,
        timestamp: Instant,
        nonce: ByteArray
    ): Map<String, String> {
        // This check throws IllegalArgumentException before any key access; a valid 16-byte nonce
        // encodes to 22 characters.
        require(nonce.size == 16) { "Nonce must be exactly 16 bytes" }
        // Sub-second precision is dropped, and the same seconds value is both signed and sent in
        // the timestamp header.
        val epochSeconds = timestamp.epochSecond
        val encodedNonce = Base64.encodeToString(nonce, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        // The encoded nonce string, not the raw bytes, is signed, so the header value matches what
        // was signed.
        signer.update(EventCanonicalRequest.bytes(method, path, body, epochSeconds, encodedNonce))
        val signature = signer.sign()
        return mapOf(
            "x-vcardr-public-key" to publicKeySpkiBase64Url,
            "x-vcardr-timestamp" to epochSeconds.toString(),
            "x-vcardr-nonce" to encodedNonce,
            "x-vcardr-signature" to Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        )
    }

    private val privateKey: PrivateKey
        get() {
            ensureKey()
            return keyStore.getKey(alias, null) as PrivateKey
        }

    /// Generates the P-256 signing key pair in the Android keystore on first use.
    private fun ensureKey() {
        // An existing key is reused, so the public key stays the same across calls.
        if (keyStore.containsAlias(alias)) return
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            generateKeyPair()
        }
    }

    companion object {
        const val DEFAULT_ALIAS = "app.obdador.vcardr.event-identity.v1"
    }
}
