/*
 * A cached snapshot of one event with its directory profiles and revision.
 */
package app.obdador.vcardr

import java.time.Instant

data class CachedEvent(
    val event: EventSummary,
    val memberId: String?,
    val directoryRevision: Long,
    val profiles: List<DirectoryProfile>,
    val ownPublicationConsentUntil: Instant? = null
)
