/*
 * Turns a request's method, path, body, time and nonce into headers.
 */
package app.obdador.vcardr

import java.time.Instant

interface EventRequestSigner {
    val publicKeySpkiBase64Url: String
    fun headers(method: String, path: String, body: ByteArray, timestamp: Instant, nonce: ByteArray): Map<String, String>
}
