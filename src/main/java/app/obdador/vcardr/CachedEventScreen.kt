/*
 * Holds a retrieved screen entity and its time, marked stale by default.
 */
package app.obdador.vcardr

import java.time.Instant

data class CachedEventScreen(
    val entity: SirenEntity,
    val retrievedAt: Instant,
    val stale: Boolean = true
)
