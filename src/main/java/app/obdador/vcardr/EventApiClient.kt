/*
 * Sends event API actions as POST requests and turns the replies into results or errors. Each
 * payload is wrapped in an envelope and capped in size. When signed, the request also carries
 * signer headers built from the base URL path, the current clock instant and a fresh random nonce.
 * The transport posts the request, and its body is parsed into an instant and a JSON object. Empty
 * or unparsable replies become EventServiceException codes.
 */
package app.obdador.vcardr

import java.net.URL
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant

import org.json.JSONObject

class EventApiClient(
    private val signer: EventRequestSigner,
    private val baseUrl: String,
    transport: HttpTransport? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val random: SecureRandom = SecureRandom(),
    allowInsecureLocal: Boolean = false
) : EventApi {
    private val transport: HttpTransport = transport ?: UrlConnectionTransport(allowInsecureLocal)
    init {
        // `&&` binds tighter than `||`, so HTTPS is always accepted, and plain HTTP only when
        // allowInsecureLocal is set; the default transport receives the same flag.
        require(baseUrl.startsWith("https://") || allowInsecureLocal && baseUrl.startsWith("http://")) { "Event API requires HTTPS" }
    }

    override fun call(action: String, payload: JSONObject, signed: Boolean): Pair<Instant, JSONObject> {
        val body = EventJson.envelope(action, payload).toByteArray(Charsets.UTF_8)
        require(body.size <= 1_048_576) { "Request is too large" }
        val headers = if (signed) {
            // The signature covers only the path, and a base URL with no path signs as "/".
            val path = URL(baseUrl).path.ifEmpty { "/" }
            val instant = clock.instant()
            val nonce = ByteArray(16).also(random::nextBytes)
            signer.headers("POST", path, body, instant, nonce)
        } else {
            emptyMap()
        }
        val response = transport.post(baseUrl, body, headers)
        if (response.body.isEmpty()) throw EventServiceException("HTTP_${response.code}")
        return try {
            EventJson.response(response.body)
        } catch (error: EventServiceException) {
            // Service errors raised while parsing keep their own code instead of being remapped
            // below.
            throw error
        } catch (_: Exception) {
            // Any other parse failure becomes INVALID_RESPONSE on a 2xx status; for example, a 503
            // with a garbled body becomes HTTP_503.
            throw EventServiceException(if (response.code in 200..299) "INVALID_RESPONSE" else "HTTP_${response.code}")
        }
    }
}
