/*
 * Immutable value record holding a member's compact vCard, consent expiry instant, revision and
 * ownership flag.
 */
package app.obdador.vcardr

import java.time.Instant

data class DirectoryProfile(
    val memberId: String,
    val displayName: String,
    val compactVcard: String,
    val onlineUrl: String,
    val openpgpFingerprint: String?,
    val consentUntil: Instant,
    val revision: Long,
    val isMine: Boolean,
)
