/*
 * Defines storage for cached events; load's clock defaults to system UTC.
 */
package app.obdador.vcardr

import java.time.Clock

interface EventCacheStore {
    fun load(clock: Clock = Clock.systemUTC()): List<CachedEvent>
    fun save(events: List<CachedEvent>)
    fun clear(eventId: String? = null)
}
