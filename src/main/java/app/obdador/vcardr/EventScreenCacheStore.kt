/*
 * Abstracts storage of the single cached event screen so that it can be loaded, replaced or
 * cleared.
 */
package app.obdador.vcardr

import java.io.IOException
import java.time.Instant
import org.json.JSONException

interface EventScreenCacheStore {
    fun load(): CachedEventScreen?
    @Throws(IOException::class, JSONException::class)
    fun save(entity: SirenEntity, retrievedAt: Instant)
    fun clear()
}
