package app.obdador.vcardr

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads attacker-controllable input strictly bounded. Oversized input is rejected rather than
 * truncated, so the parser never sees a partial card.
 */
const val CONTACT_VCARD_MAX_BYTES = 8 * 1024 * 1024

/**
 * External cards get a far smaller cap than contact lookups: 256 KiB against 8 MiB.
 */
const val EXTERNAL_VCARD_MAX_BYTES = 256 * 1024

object SizeGuard {
    /**
     * Returns [text] when its UTF-8 encoded size is within [max] bytes, null otherwise.
     * Counted in bytes (not UTF-16 chars) so the cap matches its actual memory weight under
     * multi-byte input.
     */
    fun acceptUtf8(text: String, max: Int): String? =
        if (text.toByteArray(Charsets.UTF_8).size <= max) text else null

    /** Applies the [CONTACT_VCARD_MAX_BYTES] cap to a contact-lookup byte stream before any decoding. */
    fun readContactVCard(input: InputStream): String? = readBounded(input, CONTACT_VCARD_MAX_BYTES)

    /**
     * Reads [input] to end, or returns null as soon as cumulative bytes exceed [max] — bounding
     * memory regardless of the untrusted stream's declared size.
     */
    fun readBounded(input: InputStream, max: Int): String? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never exceeds max; a stream of exactly max
            // bytes is still accepted.
            if (out.size() + read > max) return null
            out.write(buffer, 0, read)
        }
        // Decoding happens only once the whole stream passed the cap; malformed UTF-8 becomes
        // replacement characters.
        return out.toString("UTF-8")
    }
}
