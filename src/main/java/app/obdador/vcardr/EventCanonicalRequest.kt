/*
 * Builds a canonical byte form of a request from a version tag, method, path, timestamp, nonce and
 * body hash.
 */
package app.obdador.vcardr

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

object EventCanonicalRequest {
    fun bytes(
        method: String,
        path: String,
        body: ByteArray,
        timestampSeconds: Long,
        nonce: String,
    ): ByteArray {
        // Lowercase two-digit hex per byte, formatted with Locale.ROOT so device locale cannot
        // change it; byte 0x0A becomes "0a".
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(body)
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
        // Fields are joined with newlines in a fixed order, so reordering them changes the output
        // bytes.
        return listOf(
            "VCARDR1",
            method,
            path,
            timestampSeconds.toString(),
            nonce,
            bodyHash,
        ).joinToString("\n").toByteArray(StandardCharsets.UTF_8)
    }
}
