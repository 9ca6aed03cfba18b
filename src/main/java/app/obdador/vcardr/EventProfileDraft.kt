/*
 * Describes a profile draft for an event. It also builds the compact vCard, optionally tagged with
 * an OpenPGP fingerprint, which must fit in 950 bytes.
 */
package app.obdador.vcardr

import java.time.Instant

data class EventProfileDraft(
    val eventId: String,
    val displayName: String,
    val selectedVcard: String,
    val photoJpeg: ByteArray? = null,
    val publicKeyArmor: String? = null,
    val openpgpFingerprint: String? = null,
    val consentFrom: Instant,
    val consentUntil: Instant,
) {
    init {
        require((publicKeyArmor == null) == (openpgpFingerprint == null)) { "Public key and fingerprint must be paired" }
        // The 64 KiB limit counts UTF-8 bytes, not characters.
        require(selectedVcard.toByteArray().size <= 64 * 1024) { "Selected vCard is too large" }
    }

    companion object {
        const val MAX_COMPACT_BYTES = 950

        fun compactVcard(selected: String, fingerprint: String?): String {
            // Line endings are unified to \n so the part before the last END:VCARD can be rebuilt
            // with CRLF. Anything from that END:VCARD onward is dropped.
            val normalized = selected.replace("\r\n", "\n").trimEnd('\n')
            val endIndex = normalized.lastIndexOf("END:VCARD", ignoreCase = true)
            if (endIndex < 0) throw EventDraftException("Selected card is not a vCard")
            val additions = buildString {
                if (fingerprint != null) append("X-OPENPGP-FPR:").append(fingerprint).append("\r\n")
            }
            val compactWithoutPhoto = normalized.substring(0, endIndex).replace("\n", "\r\n")
                .let { if (it.endsWith("\r\n")) it else "$it\r\n" } + additions + "END:VCARD\r\n"
            // The size is counted in UTF-8 bytes. A 40-character fingerprint adds a 56-byte line,
            // leaving 894 bytes for the rest.
            val total = compactWithoutPhoto.toByteArray().size
            if (total <= MAX_COMPACT_BYTES) return compactWithoutPhoto
            throw EventDraftException("Offline event card exceeds 950 bytes")
        }
    }
}
