// Stands for the app's events server, which can't be had here: a small working replacement on loopback at
// https://127.0.0.1/events, keeping devices (by public key), events, members, profiles, invite tokens,
// device-link tokens and drafts in memory. It serves the Siren API (application/vnd.siren+json, problems as
// application/problem+json, server-sent events, the events' icon and banner images) and the JSON envelope API
// (POST /events), both written from the app's clients (EventScreenClient, EventScreenController, EventApiClient,
// EventController and their readers). Every signed request's x-vcardr-* headers are checked against
// EventCanonicalRequest.bytes.
//
// Start: EventsServer.start() (once per JVM; a second call returns the running server). It binds 127.0.0.1:443
// and makes a self-signed certificate for 127.0.0.1 with the JDK's keytool under target/events-tls/, writes the
// trust store target/events-tls/trust.p12 and sets javax.net.ssl.trustStore / trustStorePassword, which is how
// the test JVM comes to trust it: call start() before anything in the JVM first uses TLS (the default
// SSLContext is made once per JVM). EventsDevice acts as another device (another key) through the same API.
package app.obdador.vcardr.stubs.events

import app.obdador.vcardr.EventCanonicalRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Account
data class Profile(
    val displayName: String, val selectedVcard: String, val compactVcard: String, val photo: ByteArray?,
    val publicKeyArmor: String?, val openpgpFingerprint: String?, val consentUntil: Instant, val revision: Long = 0,
)
class Member(val id: String, val account: Account, val joinedAt: Instant) {
    var active = true
    var removed = false
    var profile: Profile? = null
}
class Branding(val icon: String, val banner: String, val theme: JSONObject)
class Event(
    val id: String, val creator: Account, val companyName: String, val eventName: String, val timezone: String,
    var startsAt: Instant, var endsAt: Instant, val branding: Branding,
) {
    var revision = 1L
    var closed = false
    var inviteToken: String? = token()
    val members = mutableListOf<Member>()
    /** Member ids whose profile went away, with the revision it happened at (for directory.sync). */
    val removed = mutableMapOf<String, Long>()
    fun member(account: Account?) = members.firstOrNull { it.account === account && it.active }
}
class Draft(val id: String, val account: Account, val input: JSONObject, val timezone: String, val createdAt: Long) {
    var event: Event? = null
}
class DeviceLink(val token: String, val requesterKey: String) {
    var approved = false
}
class EventsState {
    val devices = ConcurrentHashMap<String, Account>()
    val events = LinkedHashMap<String, Event>()
    val drafts = HashMap<String, Draft>()
    val deviceLinks = HashMap<String, DeviceLink>()
    val assets = ConcurrentHashMap<String, ByteArray>()
    val nonces = ConcurrentHashMap<String, Long>()
}

class Problem(
    val status: Int, val code: String, val title: String, val detail: String? = null,
    val errors: List<Pair<String, String>> = emptyList(), val action: String? = null, val siren: JSONObject? = null,
) : Exception(code)

private const val ORIGIN = "https://127.0.0.1"
private const val BASE = "$ORIGIN/events"
private const val STEPS = 4
private const val STEP_MILLIS = 250L // how long each of a draft's analysis steps takes
private val random = SecureRandom()

internal fun token(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

private fun stamp() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)
private fun JSONObject.instant(name: String) = text(name)?.let { runCatching { Instant.parse(it) }.getOrNull() }
private fun zone(id: String?) = id?.let { runCatching { ZoneId.of(it.trim()) }.getOrNull() }
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

// Siren documents, written with org.json as the server would send them.
private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (name, value) -> if (value != null) put(name, if (value is List<*>) JSONArray(value) else value) }
}
private fun entity(
    classes: List<String>, title: String? = null, properties: JSONObject? = null, entities: List<JSONObject?> = emptyList(),
    actions: List<JSONObject?> = emptyList(), links: List<JSONObject?> = emptyList(), rel: List<String>? = null,
) = obj(
    "class" to classes, "title" to title, "rel" to rel, "properties" to properties,
    "entities" to entities.filterNotNull().ifEmpty { null }, "actions" to actions.filterNotNull().ifEmpty { null },
    "links" to links.filterNotNull().ifEmpty { null },
)
private fun link(rel: String, href: String, vararg classes: String, type: String? = null, title: String? = null) =
    obj("rel" to listOf(rel), "href" to href, "class" to classes.toList().ifEmpty { null }, "type" to type, "title" to title)
private fun action(name: String, title: String, href: String, fields: List<JSONObject>, vararg classes: String, description: String? = null) =
    obj(
        "name" to name, "title" to title, "description" to description, "class" to classes.toList().ifEmpty { null },
        "method" to "POST", "href" to href, "type" to "application/json", "fields" to fields.ifEmpty { null },
    )
private fun field(
    name: String, type: String = "text", value: Any? = null, title: String? = null, classes: List<String> = emptyList(),
    required: Boolean = false, maxLength: Int? = null, suggestions: List<String>? = null,
) = obj(
    "name" to name, "type" to type, "value" to value, "title" to title, "class" to classes.ifEmpty { null },
    "required" to (if (required) true else null), "maxLength" to maxLength, "suggestions" to suggestions,
)
private fun markdown(key: String, text: String, vararg classes: String, more: JSONObject = JSONObject()) =
    entity(listOf("markdown") + classes, properties = more.put(key, text))
private val presentation = obj(
    "trigger" to "enter", "target" to "content-entities", "replay" to "once-per-navigation",
    "sequence" to obj("mode" to "stagger", "intervalMilliseconds" to 60),
    "transition" to obj("effect" to "fade-slide-up", "durationMilliseconds" to 240, "easing" to "decelerate"),
)
private fun icon(name: String) = obj("system" to "material-symbol", "name" to name)

/** Backslash-escapes the characters the app's Markdown reads as markup, for names, keys and links put into Markdown. */
private fun md(text: String) = text.replace(Regex("""[\\`*_\[\]()!]"""), """\\$0""")

/** Routes by method and path; '*' matches one segment, and the matched segments land in [args]. */
private class Route(val method: String, val parts: List<String>) {
    var args = emptyList<String>()
    fun on(pattern: String): Boolean {
        val (wantedMethod, path) = pattern.split(' ')
        val wanted = path.split('/')
        if (wantedMethod != method || wanted.size != parts.size ||
            wanted.indices.any { wanted[it] != "*" && wanted[it] != parts[it] }
        ) return false
        args = wanted.indices.filter { wanted[it] == "*" }.map { parts[it] }
        return true
    }
}

private class Analysis(val steps: List<Triple<String, Boolean, String>>, val dates: List<LocalDate>, val zone: ZoneId?) {
    val ready get() = steps.all { it.second }
}

class EventsServer private constructor(private val http: HttpsServer) {
    val baseUrl = BASE_URL
    val state = EventsState()
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val stopper = AutoCloseable { http.stop(0) }

    /** Forgets every device, event, draft and link. */
    fun reset() = lock.withLock {
        state.devices.clear(); state.events.clear(); state.drafts.clear(); state.deviceLinks.clear()
        changed.signalAll()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val route = Route(exchange.requestMethod, exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() })
            when {
                route.on("GET events/assets/*/*") -> state.assets["${route.args[0]}/${route.args[1]}"]
                    ?.let { send(exchange, 200, "image/webp", it) } ?: send(exchange, 404, "text/plain", "Not found".toByteArray())
                route.on("GET events/*/members/*/card.vcf") -> card(exchange, route.args[0], route.args[1])
                route.on("POST events") -> envelope(exchange, body)
                else -> siren(exchange, route, body)
            }
        } catch (_: IOException) {
            // The client went away, e.g. a closed event stream.
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: JSONObject) =
        send(exchange, status, type, body.toString().toByteArray())

    /** Checks the x-vcardr-* headers and returns the signing device's public key. */
    private fun verify(exchange: HttpExchange, body: ByteArray): String {
        val headers = exchange.requestHeaders
        val key = headers.getFirst("x-vcardr-public-key")
        val nonce = headers.getFirst("x-vcardr-nonce")
        val signature = headers.getFirst("x-vcardr-signature")
        val seconds = headers.getFirst("x-vcardr-timestamp")?.toLongOrNull()
        if (key == null || nonce == null || signature == null || seconds == null) {
            throw Problem(401, "SIGNATURE_REQUIRED", "This request must be signed")
        }
        val now = Instant.now().epochSecond
        if (abs(now - seconds) > 300) throw Problem(401, "STALE_REQUEST", "The request's timestamp is out of range")
        val valid = runCatching {
            val decoder = Base64.getUrlDecoder()
            val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(key)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(EventCanonicalRequest.bytes(exchange.requestMethod, exchange.requestURI.rawPath, body, seconds, nonce))
                verify(decoder.decode(signature))
            }
        }.getOrDefault(false)
        if (!valid) throw Problem(401, "INVALID_SIGNATURE", "The request's signature is not valid")
        state.nonces.values.removeIf { it < now - 600 }
        if (state.nonces.putIfAbsent("$key $nonce", now) != null) {
            throw Problem(401, "NONCE_REUSED", "This request was already received")
        }
        return key
    }

    private fun account(key: String) = state.devices.getOrPut(key) { Account() }

    private fun open(event: Event) = !event.closed && event.endsAt.isAfter(Instant.now())

    private fun memberEvent(id: String, account: Account?): Event {
        val event = state.events[id]?.takeIf(::open)
            ?: throw Problem(404, "EVENT_UNAVAILABLE", "This event is no longer available")
        event.member(account) ?: run {
            // Told of its removal once, a removed member no longer has the event listed (device.events).
            event.members.filter { it.account === account }.forEach { it.removed = false }
            throw Problem(403, "MEMBERSHIP_INACTIVE", "You are not a member of this event")
        }
        return event
    }

    private fun creatorEvent(id: String, account: Account) = memberEvent(id, account).also {
        if (it.creator !== account) throw Problem(403, "NOT_CREATOR", "Only the event's creator can do this")
    }

    private fun invited(token: String?) = state.events.values.firstOrNull { it.inviteToken == token && open(it) }
        ?: throw Problem(404, "INVITE_INVALID", "This invitation is no longer valid")

    private fun changed(event: Event) {
        event.revision += 1
        changed.signalAll()
    }

    private fun enrol(event: Event, account: Account) = event.member(account)
        ?: Member(token(9), account, Instant.now()).also { event.members += it; changed(event) }

    private fun publish(event: Event, member: Member, profile: Profile) {
        event.removed.remove(member.id)
        changed(event)
        member.profile = profile.copy(revision = event.revision)
    }

    private fun unpublish(event: Event, member: Member) {
        member.profile = null
        changed(event)
        event.removed[member.id] = event.revision
    }

    private fun newEvent(account: Account, company: String?, name: String?, timezone: String?, startsAt: Instant?, endsAt: Instant?): Event {
        if (company.isNullOrBlank() || name.isNullOrBlank() || company.length > 80 || name.length > 80 ||
            zone(timezone) == null || startsAt == null || endsAt == null || !startsAt.isBefore(endsAt) ||
            !endsAt.isAfter(Instant.now())
        ) throw Problem(400, "INVALID_EVENT", "The event's details are not valid")
        val event = Event(token(9), account, company.trim(), name.trim(), zone(timezone)!!.id, startsAt, endsAt, brand(company.trim()))
        state.events[event.id] = event
        enrol(event, account)
        return event
    }

    /** Checks a profile to publish; the errors name the Siren fields. */
    private fun profile(
        event: Event, name: String?, vcard: String?, photo: Any?, existing: Profile?, armor: String?, fingerprint: String?,
        consentUntil: Instant?, action: String, siren: () -> JSONObject?,
    ): Profile {
        val errors = mutableListOf<Pair<String, String>>()
        if (name.isNullOrBlank() || name.length > 100) errors += "displayName" to "Enter a name of up to 100 characters."
        val lines = vcard.orEmpty().replace("\r\n", "\n").trim().lines()
        if (!lines.first().equals("BEGIN:VCARD", true) || !lines.last().equals("END:VCARD", true)) {
            errors += "selectedVcard" to "This is not a vCard."
        }
        val jpeg = when (photo) {
            is String -> runCatching { Base64.getMimeDecoder().decode(photo) }.getOrNull()
                ?.takeIf { it.size in 3..256 * 1024 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }
                ?: null.also { errors += "photo" to "The photo must be a JPEG of at most 256 KiB." }
            true -> existing?.photo
            else -> null
        }
        if ((armor == null) != (fingerprint == null) || armor != null && !armor.contains("BEGIN PGP PUBLIC KEY BLOCK") ||
            fingerprint != null && !fingerprint.matches(Regex("[0-9A-Fa-f]{40}|[0-9A-Fa-f]{64}"))
        ) errors += "publicKeyArmor" to "This is not an OpenPGP public key."
        val until = minOf(consentUntil ?: event.endsAt, event.endsAt)
        if (!until.isAfter(Instant.now())) errors += "consentUntil" to "Consent must last beyond now."
        val compact = (lines.dropLast(1).filterNot { it.startsWith("PHOTO", true) } +
            listOfNotNull(fingerprint?.let { "X-OPENPGP-FPR:$it" }) + "END:VCARD").joinToString("\r\n", postfix = "\r\n")
        if (compact.toByteArray().size > 950) errors += "selectedVcard" to "The card is too large for an offline QR code."
        if (errors.isNotEmpty()) {
            throw Problem(422, "INVALID_PROFILE", "Check your card", "Some fields need attention.", errors, action, siren())
        }
        return Profile(name!!.trim(), lines.joinToString("\r\n"), compact, jpeg, armor, fingerprint, until)
    }

    private fun sirenProfile(event: Event, input: JSONObject, existing: Profile?, action: String, siren: () -> JSONObject) =
        profile(
            event, input.text("displayName"), input.text("selectedVcard"), input.opt("photo"), existing,
            input.text("publicKeyArmor"), input.text("openpgpFingerprint"), null, action, siren,
        )

    // Branding: theme colours and solid-colour WebP images, derived from the organiser's name.
    private fun brand(company: String): Branding {
        val hue = (sha256(company.toByteArray())[0].toInt() and 0xff) / 256f
        fun hsv(s: Float, v: Float): Int {
            fun f(n: Int): Int {
                val k = (n + hue * 6) % 6
                return ((v - v * s * maxOf(0f, minOf(k, 4 - k, 1f))) * 255).toInt()
            }
            return (f(5) shl 16) or (f(3) shl 8) or f(1)
        }
        fun colour(s: Float, v: Float) = "#%06X".format(hsv(s, v))
        fun variant(vararg c: String) = obj(
            "accent" to c[0], "onAccent" to c[1], "accentContainer" to c[2], "onAccentContainer" to c[3], "surfaceTint" to c[0],
        )
        val theme = obj(
            "light" to variant(colour(.7f, .55f), "#FFFFFF", colour(.2f, .97f), colour(.8f, .2f)),
            "dark" to variant(colour(.4f, .9f), colour(.8f, .2f), colour(.6f, .35f), colour(.2f, .97f)),
        )
        return Branding(asset("icon.webp", webp(96, 96, hsv(.7f, .55f))), asset("banner.webp", webp(480, 160, hsv(.2f, .97f))), theme)
    }

    private fun asset(name: String, bytes: ByteArray): String {
        val hash = sha256(bytes).joinToString("") { "%02x".format(it) }
        state.assets["$hash/$name"] = bytes
        return "$BASE/assets/$hash/$name"
    }

    /** A lossless WebP (VP8L) of one colour: every prefix code has one symbol, so each pixel takes no bits. */
    private fun webp(width: Int, height: Int, rgb: Int): ByteArray {
        val bits = BitSet()
        var count = 0
        fun put(value: Int, size: Int) = repeat(size) { if (value shr it and 1 == 1) bits.set(count); count++ }
        put(0x2f, 8); put(width - 1, 14); put(height - 1, 14); put(0, 4)
        put(0, 3) // no transform, no colour cache, no meta prefix codes
        listOf(rgb shr 8 and 0xff, rgb shr 16 and 0xff, rgb and 0xff, 255, 0).forEach { symbol -> // green, red, blue, alpha, distance
            put(1, 1); put(0, 1)
            if (symbol < 2) { put(0, 1); put(symbol, 1) } else { put(1, 1); put(symbol, 8) }
        }
        val data = bits.toByteArray().copyOf((count + 7) / 8)
        val chunk = if (data.size % 2 == 0) data else data + 0.toByte()
        return ByteBuffer.allocate(20 + chunk.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(12 + chunk.size).put("WEBPVP8L".toByteArray()).putInt(data.size).put(chunk).array()
    }

    private fun analysis(draft: Draft): Analysis {
        val input = draft.input
        val zone = zone(input.text("timezone"))
        val dates = Regex("\\d{4}-\\d{2}-\\d{2}").findAll(input.text("dates").orEmpty())
            .mapNotNull { runCatching { LocalDate.parse(it.value) }.getOrNull() }.toList()
        val upcoming = dates.isNotEmpty() && !dates.last().isBefore(dates.first()) &&
            dates.last().plusDays(1).atStartOfDay(zone ?: ZoneId.of("UTC")).toInstant().isAfter(Instant.now())
        return Analysis(
            listOf(
                Triple("Organiser", true, input.text("companyName").orEmpty()),
                Triple("Branding", true, "Colours from the organiser's name"),
                Triple(
                    "Dates", upcoming,
                    if (dates.isEmpty()) "No dates found" else if (upcoming) "${dates.first()} to ${dates.last()}" else "These dates are not upcoming",
                ),
                Triple("Time zone", zone != null, zone?.id ?: "Unknown time zone"),
            ),
            dates, zone,
        )
    }

    private fun revision(draft: Draft) =
        minOf(STEPS.toLong(), (System.currentTimeMillis() - draft.createdAt) / STEP_MILLIS).toInt()

    // Siren screens.
    private fun summaryJson(event: Event, viewer: Account?) = obj(
        "id" to event.id, "companyName" to event.companyName, "eventName" to event.eventName, "timezone" to event.timezone,
        "startsAt" to event.startsAt.toString(), "endsAt" to event.endsAt.toString(),
        "status" to if (event.closed) "closed" else if (Instant.now().isBefore(event.startsAt)) "scheduled" else "active",
        "revision" to event.revision, "isCreator" to (event.creator === viewer),
    )

    private fun profileJson(event: Event, member: Member, viewer: Account?) = member.profile!!.let {
        obj(
            "memberId" to member.id, "displayName" to it.displayName, "compactVcard" to it.compactVcard,
            "onlineUrl" to "$BASE/${event.id}/members/${member.id}/card.vcf", "openpgpFingerprint" to it.openpgpFingerprint,
            "consentUntil" to it.consentUntil.toString(), "revision" to it.revision, "isMine" to (member.account === viewer),
        )
    }

    private fun summary(event: Event, viewer: Account?, vararg links: JSONObject) = entity(
        listOf("event", "summary"), event.eventName, summaryJson(event, viewer).put("presentationId", "summary-${event.id}"),
        links = links.toList(),
    )

    private fun branding(branding: Branding) = entity(
        listOf("event-branding"), properties = obj("theme" to branding.theme),
        links = listOf(link("icon", branding.icon, type = "image/webp"), link("banner", branding.banner, type = "image/webp")),
    )

    private fun offlineNote() = markdown(
        "text", "Saved copy: it may be out of date.", "offline",
        more = obj("presentationId" to "offline-note", "icon" to icon("wifi_off"), "tone" to "#B3261EFF"),
    )

    private fun profileFields(existing: Profile?, optional: Boolean): List<JSONObject> {
        val publication = if (optional) listOf("profile-publication") else emptyList()
        val photo = listOf("photo", "opt-in") + (if (optional) listOf("reveal-on-profile-publication") else emptyList()) +
            (if (existing?.photo != null) listOf("selected") else emptyList()) + publication
        return listOfNotNull(
            if (optional) field("publishProfile", "checkbox", false, "Share my card", publication) else null,
            field("displayName", value = existing?.displayName, title = "Name", classes = publication, required = !optional, maxLength = 100),
            field("selectedVcard", "hidden", classes = publication, required = !optional),
            field("photo", "checkbox", existing?.photo != null, "Include my photo", photo),
            field("publicKeyArmor", "hidden", classes = publication),
            field("openpgpFingerprint", "hidden", classes = publication),
        )
    }

    private fun home(account: Account, timezone: String): JSONObject {
        val mine = state.events.values.filter { open(it) && it.member(account) != null }
        val names = listOf("companyName" to "Organiser", "eventName" to "Event")
        return entity(
            listOf("screen", "events"), "Events",
            obj("serverTime" to stamp(), "presentationId" to "events", "presentation" to presentation),
            listOf(
                markdown(
                    "text",
                    if (mine.isEmpty()) "**No events yet.** Create one, or open an invitation link."
                    else "**Your events:** ${mine.size}",
                ),
            ) + mine.map { summary(it, account, link("item", "$BASE/${it.id}", "navigation", "push", title = it.eventName)) } +
                offlineNote(),
            listOf(
                action(
                    "create-event", "Create an event", "$BASE/drafts",
                    names.map { (name, title) -> field(name, title = title, required = true, maxLength = 80) } + listOf(
                        field("dates", title = "Dates (YYYY-MM-DD to YYYY-MM-DD)", maxLength = 200),
                        field("timezone", value = timezone, title = "Time zone", maxLength = 64, suggestions = listOf(timezone, "UTC").distinct()),
                    ),
                    "online", "navigation", "push",
                ),
                action(
                    "link-device", "Bring my events from another device", "$BASE/devices/link", emptyList(), "online", "navigation", "push",
                    description = "Shows a link to approve on the device that has your events.",
                ),
                action("register-device", "Register this device", "$BASE/device", emptyList(), "platform-identity", "automatic"),
            ),
            listOf(link("self", BASE)),
        )
    }

    private fun eventScreen(event: Event, viewer: Account): JSONObject {
        val me = event.member(viewer)!!
        val creator = event.creator === viewer
        val members = event.members.filter { it.active }
        val profiles = members.filter { it.profile?.consentUntil?.isAfter(Instant.now()) == true }
        val url = "$BASE/${event.id}"
        return entity(
            listOf("screen", "event"), event.eventName,
            obj(
                "serverTime" to stamp(), "presentationId" to "event-${event.id}", "id" to event.id,
                "revision" to event.revision, "presentation" to presentation,
            ),
            listOf(
                summary(event, viewer), branding(event.branding),
                markdown("detail", "**${md(event.companyName)}**: ${members.size} members, ${profiles.size} cards shared."),
                markdown("text", "Live: cards appear here as members share them.", "online"),
                offlineNote(),
            ) + profiles.map {
                entity(
                    listOf("profile"), it.profile!!.displayName,
                    profileJson(event, it, viewer).put("id", it.id).put("presentationId", "profile-${it.id}"),
                )
            } + members.map {
                entity(
                    listOf("member"), it.profile?.displayName ?: "Member",
                    obj(
                        "memberId" to it.id, "joinedAt" to it.joinedAt.toString(), "hasPublication" to (it.profile != null),
                        "isCreator" to (it.account === event.creator), "presentationId" to "member-${it.id}", "icon" to icon("group"),
                    ),
                )
            },
            listOf(
                action("publish-profile", if (me.profile == null) "Share my card" else "Update my card", "$url/profile", profileFields(me.profile, false)),
                me.profile?.let {
                    action("revoke-profile", "Remove my card", "$url/profile/revoke", emptyList(), description = "Members will no longer see your card.")
                },
                if (creator) null else action(
                    "leave", "Leave the event", "$url/leave", emptyList(), "navigation", "reset",
                    description = "Your card is removed and the event leaves this device.",
                ),
                if (creator) action(
                    "close", "Close the event", "$url/close", emptyList(), "navigation", "reset",
                    description = "The event ends for everyone.",
                ) else null,
                if (creator) action(
                    "rotate-invite", "New invitation link", "$url/invite", emptyList(),
                    description = "The current invitation link stops working.",
                ) else null,
            ),
            listOf(
                link("self", url), link("collection", BASE, "navigation", "reset", title = "Events"),
                link("updates", "$url/updates", "signed", type = "text/event-stream"),
                event.inviteToken?.let { link("invite", "$ORIGIN/invite/$it", title = "Invitation link") },
            ),
        )
    }

    private fun invitation(event: Event) = entity(
        listOf("screen", "event-invitation"), "Invitation",
        obj("serverTime" to stamp(), "presentationId" to "invitation-${event.id}"),
        listOf(
            summary(event, null), branding(event.branding),
            markdown("description", "**${md(event.companyName)}** invites you to **${md(event.eventName)}**."),
        ),
        listOf(action("join", "Join", "$ORIGIN/invite/${event.inviteToken}/join", profileFields(null, true), "navigation", "replace")),
        listOf(link("self", "$ORIGIN/invite/${event.inviteToken}")),
    )

    private fun draftEntity(draft: Draft, revision: Int = revision(draft)): JSONObject {
        val analysis = analysis(draft)
        val done = revision >= STEPS
        val url = "$BASE/drafts/${draft.id}"
        val steps = analysis.steps.mapIndexed { index, (title, ok, detail) ->
            val status = when {
                index < revision -> if (ok) "done" else "failed"
                index == revision -> "running"
                else -> "pending"
            }
            // The app shows a step's state and detail as its Markdown text and tone.
            val text = when (status) {
                "done" -> "**Done.** ${md(detail)}"
                "failed" -> "**Needs a look.** ${md(detail)}"
                "running" -> "_Checking…_"
                else -> "Waiting."
            }
            val tone = mapOf("done" to "#2E7D3240", "failed" to "#B3261E40", "running" to "#1E88E540")[status]
            entity(
                listOf("analysis-step", "markdown", status), title,
                obj("status" to status, "detail" to detail.takeIf { index < revision }, "text" to text, "tone" to tone),
            )
        }
        val company = draft.input.text("companyName").orEmpty()
        val missing = analysis.steps.filterNot { it.second }.joinToString("; ") { "${it.first}: ${it.third}" }
        return entity(
            listOf("event-draft", "event-analysis-progress", if (!done) "analyzing" else if (analysis.ready) "ready" else "needs-input"),
            draft.input.text("eventName") ?: "New event",
            obj("serverTime" to stamp(), "presentationId" to "draft-${draft.id}", "id" to draft.id, "revision" to revision),
            listOf(
                entity(
                    listOf("analysis-results", "disclosure") + (if (done && analysis.ready) listOf("collapsed") else emptyList()),
                    "What we found", entities = steps, rel = listOf("analysis"),
                ),
                if (revision >= 2) branding(brand(company)) else null,
                if (done && !analysis.ready) entity(
                    listOf("problem"), "We need a few details",
                    obj("type" to "urn:vcardr:problem:needs-input", "title" to "We need a few details", "status" to 422, "detail" to missing),
                    rel = listOf("problem"),
                ) else null,
            ),
            listOf(
                if (done) action(
                    "confirm-event", "Create the event", "$url/confirm",
                    listOf(
                        field("companyName", value = company, title = "Organiser", required = true, maxLength = 80),
                        field("eventName", value = draft.input.text("eventName"), title = "Event", required = true, maxLength = 80),
                        field(
                            "timezone", value = analysis.zone?.id ?: draft.timezone, title = "Time zone", required = true,
                            suggestions = listOf(draft.timezone, "UTC").distinct(),
                        ),
                        field("startDate", "date", analysis.dates.firstOrNull()?.toString(), "First day", required = true),
                        field("endDate", "date", analysis.dates.lastOrNull()?.toString(), "Last day", required = true),
                    ),
                    "navigation", "replace",
                ) else null,
            ),
            listOf(link("self", url), if (done) null else link("updates", "$url/updates", "signed", type = "text/event-stream")),
        )
    }

    private fun confirm(draft: Draft, input: JSONObject, account: Account): JSONObject {
        draft.event?.let { return eventScreen(it, account) }
        if (revision(draft) < STEPS) throw Problem(409, "DRAFT_ANALYZING", "The event is still being analysed")
        val errors = mutableListOf<Pair<String, String>>()
        listOf("companyName", "eventName").forEach {
            if (input.text(it).isNullOrBlank() || input.text(it)!!.length > 80) errors += it to "Enter up to 80 characters."
        }
        val zone = zone(input.text("timezone")) ?: null.also { errors += "timezone" to "Choose a known time zone." }
        val start = runCatching { LocalDate.parse(input.text("startDate")) }.getOrNull()
            ?: null.also { errors += "startDate" to "Enter a date." }
        val end = runCatching { LocalDate.parse(input.text("endDate")) }.getOrNull()
            ?.takeIf { start == null || !it.isBefore(start) } ?: null.also { errors += "endDate" to "Enter a date on or after the first day." }
        val endsAt = end?.plusDays(1)?.atStartOfDay(zone ?: ZoneId.of("UTC"))?.toInstant()
        if (endsAt != null && !endsAt.isAfter(Instant.now())) errors += "endDate" to "The event has already ended."
        if (errors.isNotEmpty()) {
            throw Problem(422, "INVALID_EVENT", "Check the event's details", null, errors, "confirm-event", draftEntity(draft))
        }
        val event = newEvent(account, input.text("companyName"), input.text("eventName"), zone!!.id, start!!.atStartOfDay(zone).toInstant(), endsAt)
        draft.event = event
        return eventScreen(event, account)
    }

    private fun deviceLink(link: DeviceLink): JSONObject {
        val approval = "$ORIGIN/devices/link/${link.token}/approval"
        return entity(
            listOf("screen", "device-link"), "Link this device",
            obj("serverTime" to stamp(), "presentationId" to "device-link", "id" to link.token, "status" to if (link.approved) "approved" else "pending"),
            listOf(
                markdown(
                    "text",
                    if (link.approved) "**Linked.** Your events are on this device now."
                    else "Open this link on the device that has your events, and approve there:\n\n[${md(approval)}]($approval)",
                ),
            ),
            links = listOf(
                link("self", "$BASE/devices/link/${link.token}"), link("approval", approval, title = "Approval link"),
                if (link.approved) link("next", BASE, "navigation", "replace", title = "Show my events") else null,
            ),
        )
    }

    private fun pendingLink(token: String, account: Account): DeviceLink {
        val link = state.deviceLinks[token]?.takeIf { !it.approved }
            ?: throw Problem(404, "LINK_INVALID", "This device link is no longer valid")
        if (state.devices[link.requesterKey] === account) throw Problem(409, "SAME_DEVICE", "This device already has these events")
        return link
    }

    private fun siren(exchange: HttpExchange, route: Route, body: ByteArray) {
        try {
            val key = verify(exchange, body)
            val input = runCatching { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }.getOrNull()
                ?: throw Problem(400, "INVALID_REQUEST", "The request body is not JSON")
            val timezone = zone(exchange.requestHeaders.getFirst("X-vCardr-Timezone"))?.id ?: "UTC"
            if (route.on("GET events/drafts/*/updates")) return draftUpdates(exchange, key, route.args[0])
            if (route.on("GET events/*/updates")) return eventUpdates(exchange, key, route.args[0])
            send(exchange, 200, "application/vnd.siren+json", lock.withLock { screen(route, key, input, timezone) })
        } catch (problem: Problem) {
            send(
                exchange, problem.status, "application/problem+json",
                obj(
                    "type" to "urn:vcardr:problem:${problem.code.lowercase().replace('_', '-')}", "title" to problem.title,
                    "status" to problem.status, "detail" to problem.detail,
                    "errors" to problem.errors.map { (field, detail) -> obj("field" to field, "detail" to detail) }.ifEmpty { null },
                    "action" to problem.action, "siren" to problem.siren,
                ),
            )
        }
    }

    private fun screen(route: Route, key: String, input: JSONObject, timezone: String): JSONObject {
        val me = account(key)
        val id = { route.args[0] }
        return when {
            route.on("GET events") || route.on("POST events/device") -> home(me, timezone)
            route.on("POST events/drafts") -> {
                val errors = listOf("companyName", "eventName").filter { input.text(it).isNullOrBlank() || input.text(it)!!.length > 80 }
                if (errors.isNotEmpty()) throw Problem(
                    422, "INVALID_EVENT", "Check the event's details", null, errors.map { it to "Enter up to 80 characters." },
                    "create-event", home(me, timezone),
                )
                val draft = Draft(token(9), me, input, timezone, System.currentTimeMillis())
                state.drafts[draft.id] = draft
                draftEntity(draft, 0)
            }
            route.on("GET events/drafts/*") -> draftEntity(draft(me, id()))
            route.on("POST events/drafts/*/confirm") -> confirm(draft(me, id()), input, me)
            route.on("POST events/devices/link") -> deviceLink(DeviceLink(token(), key).also { state.deviceLinks[it.token] = it })
            route.on("GET events/devices/link/*") -> deviceLink(
                state.deviceLinks[id()]?.takeIf { it.requesterKey == key } ?: throw Problem(404, "LINK_INVALID", "No such device link"),
            )
            route.on("GET devices/link/*/approval") -> pendingLink(id(), me).let {
                entity(
                    listOf("screen", "device-link-approval"), "Approve a device",
                    obj("serverTime" to stamp(), "presentationId" to "device-link-approval", "id" to it.token),
                    listOf(markdown("text", "A device with key …${md(it.requesterKey.takeLast(8))} asks to use your events. Approve it only if it is yours.")),
                    listOf(
                        action(
                            "approve-device", "Approve", "$ORIGIN/devices/link/${it.token}/approval", emptyList(), "navigation", "reset",
                            description = "The other device will see and act on your events.",
                        ),
                    ),
                    listOf(link("self", "$ORIGIN/devices/link/${it.token}/approval")),
                )
            }
            route.on("POST devices/link/*/approval") -> pendingLink(id(), me).let {
                state.devices[it.requesterKey] = me
                it.approved = true
                home(me, timezone)
            }
            route.on("GET invite/*") -> invitation(invited(id()))
            route.on("POST invite/*/join") -> {
                val event = invited(id())
                val profile = if (input.opt("publishProfile") == true) {
                    sirenProfile(event, input, event.member(me)?.profile, "join") { invitation(event) }
                } else null
                val member = enrol(event, me)
                profile?.let { publish(event, member, it) }
                eventScreen(event, me)
            }
            route.on("GET events/*") -> eventScreen(memberEvent(id(), me), me)
            route.on("POST events/*/profile") -> memberEvent(id(), me).let { event ->
                val member = event.member(me)!!
                publish(event, member, sirenProfile(event, input, member.profile, "publish-profile") { eventScreen(event, me) })
                eventScreen(event, me)
            }
            route.on("POST events/*/profile/revoke") -> memberEvent(id(), me).let { event ->
                event.member(me)!!.takeIf { it.profile != null }?.let { unpublish(event, it) }
                eventScreen(event, me)
            }
            route.on("POST events/*/leave") -> memberEvent(id(), me).let { event ->
                leave(event, me)
                home(me, timezone)
            }
            route.on("POST events/*/close") -> creatorEvent(id(), me).let { event ->
                event.closed = true
                changed(event)
                home(me, timezone)
            }
            route.on("POST events/*/invite") -> creatorEvent(id(), me).let { event ->
                event.inviteToken = token()
                changed(event)
                eventScreen(event, me)
            }
            else -> throw Problem(404, "NOT_FOUND", "Not found")
        }
    }

    private fun draft(account: Account, id: String) = state.drafts[id]?.takeIf { it.account === account }
        ?: throw Problem(404, "DRAFT_NOT_FOUND", "No such draft")

    private fun leave(event: Event, account: Account) {
        if (event.creator === account) throw Problem(409, "CREATOR_CANNOT_LEAVE", "Close the event instead of leaving it")
        val member = event.member(account)!!
        member.active = false
        unpublish(event, member)
    }

    private fun openStream(exchange: HttpExchange): (String, String, JSONObject?) -> Unit {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        return { id, name, data ->
            out.write((if (data == null) ": keep-alive\n\n" else "id: $id\nevent: $name\ndata: $data\n\n").toByteArray())
            out.flush()
        }
    }

    /** A draft's analysis: progress per finished step (numeric ids), then ready or recovery, then the end. */
    private fun draftUpdates(exchange: HttpExchange, key: String, id: String) {
        val draft = lock.withLock { draft(account(key), id) }
        val send = openStream(exchange)
        var sent = exchange.requestHeaders.getFirst("Last-Event-ID")?.toIntOrNull() ?: 0
        while (sent < STEPS) {
            val next = sent + 1
            val wait = draft.createdAt + next * STEP_MILLIS - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            val entity = lock.withLock { draftEntity(draft, next) }
            send("$next", if (next < STEPS) "progress" else if (analysis(draft).ready) "ready" else "recovery", entity)
            sent = next
        }
    }

    /** An event screen's live updates: siren-replace with the whole screen whenever the event changes. */
    private fun eventUpdates(exchange: HttpExchange, key: String, id: String) {
        val me = account(key)
        val event = lock.withLock { memberEvent(id, me) }
        val send = openStream(exchange)
        var last = exchange.requestHeaders.getFirst("Last-Event-ID")
        while (true) {
            val (cursor, screen) = lock.withLock {
                if ("r${event.revision}" == last) changed.await(10, TimeUnit.SECONDS)
                if (event.member(me) == null || !open(event)) return
                "r${event.revision}" to eventScreen(event, me)
            }
            if (cursor == last) send(cursor, "", null) else send(cursor, "siren-replace", screen)
            last = cursor
        }
    }

    /** A profile's online card (its onlineUrl), the full vCard with its photo. */
    private fun card(exchange: HttpExchange, eventId: String, memberId: String) {
        val profile = lock.withLock {
            state.events[eventId]?.takeIf(::open)?.members?.firstOrNull { it.id == memberId && it.active }?.profile
        }?.takeIf { it.consentUntil.isAfter(Instant.now()) }
            ?: return send(exchange, 404, "text/plain", "Not found".toByteArray())
        val lines = profile.selectedVcard.lines().dropLast(1).filterNot { it.startsWith("PHOTO", true) } +
            listOfNotNull(
                profile.photo?.let { "PHOTO;ENCODING=b;TYPE=JPEG:" + Base64.getEncoder().encodeToString(it) },
                profile.openpgpFingerprint?.let { "X-OPENPGP-FPR:$it" },
            ) + "END:VCARD"
        send(exchange, 200, "text/vcard", lines.joinToString("\r\n", postfix = "\r\n").toByteArray())
    }

    // The JSON envelope API: {"version":1,"action":...,"payload":{...}} -> {"ok","serverTime","data"|"error"}.
    private fun envelope(exchange: HttpExchange, body: ByteArray) {
        val (status, reply) = try {
            val request = runCatching { JSONObject(String(body)) }.getOrNull()
                ?: throw Problem(400, "INVALID_REQUEST", "The request is not JSON")
            if (request.optInt("version") != 1) throw Problem(400, "UNSUPPORTED_VERSION", "Unsupported version")
            val action = request.text("action")
            val key = if (action == "invite.resolve") null else verify(exchange, body)
            val data = lock.withLock { call(action, request.optJSONObject("payload") ?: JSONObject(), key?.let(::account)) }
            200 to obj("ok" to true, "serverTime" to stamp(), "data" to data)
        } catch (problem: Problem) {
            problem.status to obj("ok" to false, "serverTime" to stamp(), "error" to obj("code" to problem.code))
        }
        send(exchange, status, "application/json", reply)
    }

    private fun call(action: String?, payload: JSONObject, me: Account?): JSONObject {
        val eventId = payload.text("eventId").orEmpty()
        return when (action) {
            "invite.resolve" -> obj("event" to summaryJson(invited(payload.text("inviteToken")), null))
            // A removed member's events stay listed until it is told of the removal, so its next sync learns of it.
            "device.events" -> obj("events" to state.events.values.filter { e -> e.members.any { it.account === me && (it.active || it.removed) } }.map { summaryJson(it, me) })
            "event.create" -> newEvent(
                me!!, payload.text("companyName"), payload.text("eventName"), payload.text("timezone"),
                payload.instant("startsAt"), payload.instant("endsAt"),
            ).let {
                obj("event" to summaryJson(it, me), "memberId" to it.member(me)!!.id, "inviteUrl" to "$ORIGIN/invite/${it.inviteToken}")
            }
            "event.join" -> invited(payload.text("inviteToken")).let {
                val member = enrol(it, me!!)
                obj("event" to summaryJson(it, me), "memberId" to member.id)
            }
            "publication.put" -> memberEvent(eventId, me).let { event ->
                val member = event.member(me)!!
                val profile = try {
                    profile(
                        event, payload.text("displayName"), payload.text("selectedVcard"), payload.text("photoJpegBase64"), null,
                        payload.text("publicKeyArmor"), payload.text("openpgpFingerprint"),
                        payload.instant("consentUntil") ?: Instant.EPOCH, "publication.put",
                    ) { null }
                } catch (problem: Problem) {
                    throw Problem(400, "INVALID_PROFILE", problem.title)
                }
                publish(event, member, profile)
                obj("profile" to profileJson(event, member, me), "eventRevision" to event.revision)
            }
            "publication.revoke" -> memberEvent(eventId, me).let { event ->
                event.member(me)!!.takeIf { it.profile != null }?.let { unpublish(event, it) }
                obj("eventRevision" to event.revision)
            }
            "event.leave" -> JSONObject().also { leave(memberEvent(eventId, me), me!!) }
            "event.invite.rotate" -> creatorEvent(eventId, me!!).let {
                it.inviteToken = token()
                changed(it)
                obj("inviteUrl" to "$ORIGIN/invite/${it.inviteToken}", "eventRevision" to it.revision)
            }
            "event.invite.revoke" -> creatorEvent(eventId, me!!).let {
                it.inviteToken = null
                changed(it)
                obj("eventRevision" to it.revision)
            }
            "event.members" -> memberEvent(eventId, me).let { event ->
                obj(
                    "members" to event.members.filter { it.active }.map {
                        obj(
                            "memberId" to it.id, "joinedAt" to it.joinedAt.toString(), "hasPublication" to (it.profile != null),
                            "isCreator" to (it.account === event.creator),
                        )
                    },
                )
            }
            "event.member.remove" -> creatorEvent(eventId, me!!).let { event ->
                val member = event.members.firstOrNull { it.id == payload.text("memberId") && it.active }
                    ?: throw Problem(404, "MEMBER_NOT_FOUND", "No such member")
                if (member.account === me) throw Problem(409, "CANNOT_REMOVE_SELF", "The creator cannot be removed")
                member.active = false
                member.removed = true
                val rotate = payload.optBoolean("rotateInvite", true)
                if (rotate) event.inviteToken = token()
                unpublish(event, member)
                obj("eventRevision" to event.revision, "inviteUrl" to if (rotate) "$ORIGIN/invite/${event.inviteToken}" else null)
            }
            "event.window.update" -> creatorEvent(eventId, me!!).let { event ->
                val startsAt = payload.instant("startsAt")
                val endsAt = payload.instant("endsAt")
                if (startsAt == null || endsAt == null || !startsAt.isBefore(endsAt) || !endsAt.isAfter(Instant.now())) {
                    throw Problem(400, "INVALID_EVENT", "The event's window is not valid")
                }
                event.startsAt = startsAt
                event.endsAt = endsAt
                changed(event)
                obj("event" to summaryJson(event, me), "eventRevision" to event.revision)
            }
            "event.close" -> creatorEvent(eventId, me!!).let {
                it.closed = true
                changed(it)
                JSONObject()
            }
            "directory.sync" -> memberEvent(eventId, me).let { event ->
                val since = payload.optLong("sinceRevision")
                val complete = since <= 0
                obj(
                    "eventId" to event.id, "complete" to complete, "revision" to event.revision,
                    "upserted" to event.members.filter { it.active && it.profile != null && (complete || it.profile!!.revision > since) }
                        .map { profileJson(event, it, me) },
                    "removedMemberIds" to if (complete) emptyList<String>() else event.removed.filterValues { it > since }.keys.toList(),
                )
            }
            else -> throw Problem(400, "UNSUPPORTED_ACTION", "Unknown action")
        }
    }

    companion object {
        const val BASE_URL = BASE
        private const val KEY = "app.obdador.vcardr.stubs.events.server"
        private const val PASSWORD = "changeit"
        private var running: EventsServer? = null

        /** Starts the server once per JVM (a Robolectric sandbox's own copy of this class takes it over). */
        @Synchronized
        fun start(): EventsServer {
            val properties = System.getProperties()
            running?.let { if (properties[KEY] === it.stopper) return it }
            (properties[KEY] as? AutoCloseable)?.close()
            val folder = File("target/events-tls").absoluteFile.apply { mkdirs() }
            val keys = File(folder, "server.p12")
            val trust = File(folder, "trust.p12")
            fun keyStore(file: File) = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            if (System.getProperty("javax.net.ssl.trustStore") != trust.path || !keys.exists()) {
                keys.delete()
                val keytool = ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
                ).redirectErrorStream(true).start()
                val output = keytool.inputStream.readBytes()
                check(keytool.waitFor() == 0) { "keytool failed: " + String(output) }
                val trusted = KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("server", keyStore(keys).getCertificate("server"))
                }
                trust.outputStream().use { trusted.store(it, PASSWORD.toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", trust.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
            val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
                .apply { init(keyStore(keys), PASSWORD.toCharArray()) }.keyManagers
            // Robolectric puts Conscrypt first; a SunJSSE server then fails its handshakes.
            val tls = (Security.getProvider("Conscrypt")?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS", "SunJSSE"))
                .apply { init(keyManagers, null, null) }
            val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            http.httpsConfigurator = HttpsConfigurator(tls)
            http.executor = Executors.newCachedThreadPool { Thread(it, "events-server").apply { isDaemon = true } }
            val server = EventsServer(http)
            http.createContext("/", server::handle)
            http.start()
            properties[KEY] = server.stopper
            running = server
            return server
        }
    }
}
