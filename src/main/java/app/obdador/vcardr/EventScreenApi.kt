/*
 * Defines the contract for fetching event screen Siren entities, submitting their actions and
 * optionally streaming live messages. The no-argument load starts from rootHref, which defaults to
 * /events, and callers follow hrefs from returned entities with load(href) or submit an action
 * with an overrides map that defaults to empty.
 */
package app.obdador.vcardr

import java.io.IOException
import java.net.URISyntaxException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException

interface EventScreenApi {
    val rootHref: String get() = "/events"
    /**
     * This delegates with signed left at its default of true, so an implementation that overrides
     * rootHref changes only where browsing starts.
     */
    fun load(): SirenEntity = load(rootHref)
    fun load(href: String, signed: Boolean = true): SirenEntity
    fun submit(action: SirenAction, overrides: Map<String, Any?> = emptyMap()): SirenEntity

    // Live updates are not available unless an implementation provides them.
    @Throws(
        EventProblemException::class,
        EventServiceException::class,
        IOException::class,
        URISyntaxException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        SignatureException::class,
        UnrecoverableKeyException::class
    )
    /**
     * Under this default, onMessage is never called and lastEventId is ignored.
     */
    suspend fun collectUpdates(link: SirenLink, lastEventId: String?, onMessage: suspend (EventStreamMessage) -> Unit) {
        throw EventServiceException("EVENT_STREAM_UNAVAILABLE")
    }
}
