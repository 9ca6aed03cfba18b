/*
 * Client for a Siren hypermedia API that loads and submits entities and streams server-sent
 * events. Every href passes through resolve, which holds it to the root's scheme, host and port.
 * load and submit both go through execute, which builds the locale, timezone and user-agent
 * headers, adds signer headers when asked, and turns the response media type into an entity, an
 * EventProblemException or an EventServiceException. collectUpdates opens a stream, checks status
 * and content type in the open callback, and feeds lines to EventSseParser. Each parsed message
 * passes through applyStreamMessage before it reaches the caller.
 */
package app.obdador.vcardr

import java.net.URI
import java.security.SecureRandom
import java.time.Clock
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class EventScreenClient(
    private val signer: EventRequestSigner,
    transport: EventHttpTransport? = null,
    streamingTransport: EventStreamingTransport? = null,
    private val rootUrl: String = "https://api.example/events",
    private val clock: Clock = Clock.systemUTC(),
    private val nonce: () -> ByteArray = { ByteArray(16).also { SecureRandom().nextBytes(it) } },
    private val timezone: () -> String = { ZoneId.systemDefault().id },
    private val acceptLanguage: () -> String = {
        Locale.getDefault().toLanguageTag()
    },
    private val userAgent: () -> String = {
        "vCardr/1 (Android; material-symbols/1)"
    },
    private val allowInsecureLocal: Boolean = false
) : EventScreenApi {
    private val root = URI(rootUrl)
    private val transport = transport ?: UrlConnectionTransport(allowInsecureLocal)
    private val streamingTransport = streamingTransport
        ?: UrlConnectionStreamingTransport(allowInsecureLocal)
    override val rootHref: String get() = root.toString()

    init {
        // Plain http is accepted only when allowInsecureLocal is set. This scheme check is
        // case-sensitive, while resolve compares schemes ignoring case.
        require(root.scheme == "https" || (allowInsecureLocal && root.scheme == "http")) {
            "Event API requires HTTPS"
        }
        // The path must be exactly "/events". A trailing slash or a deeper path fails here.
        require(root.host != null && root.userInfo == null &&
            root.path == "/events" && root.query == null &&
            root.fragment == null) { "Event API root must end at /events" }
    }

    // Sends GET with an empty body and no Content-Type. The caller decides whether the request is
    // signed.
    override fun load(href: String, signed: Boolean): SirenEntity =
        execute("GET", href, ByteArray(0), null, signed)

    override fun submit(action: SirenAction, overrides: Map<String, Any?>): SirenEntity {
        val submitted = linkedMapOf<String, Any?>()
        // Field defaults go in first and overrides replace them, so keys keep field order and new
        // override keys are appended. Fields whose value is null are skipped.
        action.fields.forEach { field -> field.value?.let { submitted[field.name] = it } }
        submitted.putAll(overrides)
        // Pruning applies only if the action has a publishProfile checkbox carrying the
        // profile-publication class.
        val optionalPublication = action.fields.any {
            it.name == "publishProfile" && it.type == "checkbox" &&
                it.classes.contains("profile-publication")
        }
        // Profile publication fields are only sent when publishing is checked.
        if (optionalPublication && submitted["publishProfile"] != true) {
            // Removal also drops overrides for those fields. Anything other than Boolean true,
            // including the string "true", counts as unchecked.
            action.fields
                .filter { it.name != "publishProfile" && it.classes.contains("profile-publication") }
                .forEach { submitted.remove(it.name) }
        }
        val method = action.method.uppercase(Locale.ROOT)
        val hasBody = method != "GET" && method != "HEAD"
        // A GET or HEAD action that ends up with any field fails with IllegalArgumentException.
        require(hasBody || submitted.isEmpty()) { "GET actions cannot contain fields" }
        // The object is assembled by hand so insertion order is kept. For example, a=1 and b="x"
        // become {"a":1,"b":"x"}.
        val body = if (hasBody) submitted.entries.joinToString(",", "{", "}") { (name, value) ->
            "${JSONObject.quote(name)}:${jsonText(EventSiren.jsonValue(value))}"
        }.toByteArray(Charsets.UTF_8) else ByteArray(0)
        // The limit is 1 MiB of encoded UTF-8 bytes, checked after serialization.
        require(body.size <= 1_048_576) { "Request is too large" }
        // Submissions are always signed. A bodied request uses the action's type, or JSON if it
        // has none.
        return execute(method, action.href, body,
            if (hasBody) action.type ?: "application/json" else null, true)
    }

    override suspend fun collectUpdates(
        link: SirenLink,
        lastEventId: String?,
        onMessage: suspend (EventStreamMessage) -> Unit
    ) {
        require(link.hasRel("updates") && link.type == "text/event-stream") {
            "Invalid Event updates link"
        }
        // Allows 1 to 128 letters, digits, underscores or hyphens, which keeps the value safe to
        // use as a header.
        require(lastEventId == null || lastEventId.matches(Regex("^[A-Za-z0-9_-]{1,128}$"))) {
            "Invalid Last-Event-ID"
        }
        val url = resolve(link.href)
        val body = ByteArray(0)
        val headers = linkedMapOf(
            "Accept" to "text/event-stream",
            "Accept-Language" to acceptLanguage(),
            "Cache-Control" to "no-cache",
            "X-vCardr-Timezone" to timezone(),
            "User-Agent" to userAgent()
        )
        if (lastEventId != null) headers["Last-Event-ID"] = lastEventId
        // Only links with the "signed" class are signed. The signature covers GET, the raw path
        // and an empty body.
        if (link.classes.contains("signed")) {
            headers += signer.headers("GET", url.rawPath, body, clock.instant(), nonce())
        }
        val parser = EventSseParser()
        // Set only when the open callback accepts the status and content type. If the transport
        // returns without calling it, the stream counts as invalid.
        var opened = false
        val onLine: suspend (String) -> Unit = { line ->
            parser.accept(line)?.let { applyStreamMessage(it, onMessage) }
        }
        try {
            streamingTransport.open(url.toString(), headers, { status, contentType ->
                if (status != 200) throw EventServiceException("HTTP_$status")
                if (contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) !=
                    "text/event-stream"
                ) {
                    throw EventServiceException("INVALID_EVENT_STREAM")
                }
                opened = true
            }, onLine)
            if (!opened) throw EventServiceException("INVALID_EVENT_STREAM")
            // Flushes a last message that the stream ended without a terminating blank line.
            parser.finish()?.let { applyStreamMessage(it, onMessage) }
        } catch (error: EventProblemException) {
            throw error
        } catch (error: EventServiceException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (_: IllegalArgumentException) {
            throw EventServiceException("INVALID_EVENT_STREAM")
        } catch (_: Exception) {
            // Any other failure, including one thrown by onMessage, is reported as
            // NETWORK_UNAVAILABLE.
            throw EventServiceException("NETWORK_UNAVAILABLE")
        }
    }

    internal suspend fun applyStreamMessage(
        message: EventStreamMessage,
        onMessage: suspend (EventStreamMessage) -> Unit
    ) {
        // Messages with any other event name are dropped silently.
        if (message.event !in setOf("progress", "ready", "recovery", "siren-replace")) return
        try {
            // Parsing only validates the data. The caller receives the original message with its
            // raw data.
            EventSiren.parseEntity(message.data)
        } catch (_: Exception) {
            throw EventServiceException("INVALID_EVENT_STREAM")
        }
        onMessage(message)
    }

    private fun execute(
        method: String,
        href: String,
        body: ByteArray,
        contentType: String?,
        signed: Boolean
    ): SirenEntity {
        val url = resolve(href)
        val headers = linkedMapOf(
            "Accept" to "application/vnd.siren+json, application/problem+json",
            "Accept-Language" to acceptLanguage(),
            "X-vCardr-Timezone" to timezone(),
            "User-Agent" to userAgent()
        )
        if (contentType != null) headers["Content-Type"] = contentType
        if (signed) headers += signer.headers(method, url.rawPath, body, clock.instant(), nonce())
        val response = transport.execute(method, url.toString(), body, headers)
        // An empty body fails even on success, so a 204 becomes "HTTP_204". Exceptions from
        // transport.execute are outside the try and propagate as thrown.
        if (response.body.isBlank()) throw EventServiceException("HTTP_${response.code}")
        // Normalizes the type, e.g. "Application/Problem+JSON; charset=utf-8" becomes
        // "application/problem+json".
        val mediaType = response.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
        try {
            if (mediaType == "application/problem+json") {
                throw EventProblemException(EventSiren.parseProblem(response.body))
            }
            if (mediaType == "application/vnd.siren+json") return EventSiren.parseEntity(response.body)
            // A 2xx response that is neither problem nor Siren is rejected.
            if (response.code in 200..299) throw EventServiceException("INVALID_RESPONSE")
            // An error response with another media type is still read as a problem if its JSON has
            // both type and status.
            val problem = JSONObject(response.body)
            if (problem.has("type") && problem.has("status")) {
                throw EventProblemException(EventSiren.problem(problem))
            }
            throw EventServiceException("HTTP_${response.code}")
        } catch (error: EventProblemException) {
            throw error
        } catch (error: EventServiceException) {
            throw error
        } catch (_: Exception) {
            // Other failures, such as malformed JSON, map by status: a 200 with bad Siren gives
            // INVALID_RESPONSE, and a 502 with an HTML body gives HTTP_502.
            throw EventServiceException(
                if (response.code in 200..299) "INVALID_RESPONSE" else "HTTP_${response.code}"
            )
        }
    }

    private fun resolve(href: String): URI {
        val resolved = URI(href)
        // Relative hrefs are rejected rather than resolved against the root.
        if (!resolved.isAbsolute || resolved.rawAuthority == null) {
            throw IllegalArgumentException("Event API controls must use absolute URLs")
        }
        require(resolved.scheme == "https" ||
            (allowInsecureLocal && resolved.scheme == "http")) {
            "Event API requires HTTPS"
        }
        // Ports are compared as URI values, so an explicit ":443" does not match a root whose port
        // is unset (-1). The path is not restricted to /events.
        require(resolved.scheme.equals(root.scheme, ignoreCase = true) &&
            resolved.host.equals(root.host, ignoreCase = true) &&
            resolved.port == root.port && resolved.userInfo == null &&
            resolved.fragment == null && resolved.query == null) {
            "Invalid Event action URL"
        }
        return resolved
    }

    // Maps the values produced by EventSiren.jsonValue to JSON text. Any other type fails with
    // IllegalArgumentException out of submit.
    private fun jsonText(value: Any?): String = when (value) {
        JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        is JSONObject, is JSONArray -> value.toString()
        else -> throw IllegalArgumentException("Unsupported action field value")
    }
}
