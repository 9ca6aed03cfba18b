/*
 * Checks, on the plain JVM, the pure pieces EventController builds on: JSON writing and reading of
 * events, snapshots and the response envelope, the API client's signing and error mapping, cache
 * pruning, visibility and renewal deadlines, and the compact vCard rule. The client tests plug a
 * Recorder into both the transport and the signer slots, so every request, signature input and
 * nonce can be inspected after the call. All the rule tests share one event running two hours from
 * t0, and a profile helper that varies only the consent end and ownership.
 */
package app.obdador.vcardr

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules EventController rests on; plain JVM (org.json comes from android-all's real classes).
class EventControllerRulesTest {
    private val t0 = Instant.parse("2030-06-01T10:00:00Z")
    /**
     * Runs from t0 to t0+7200 s. A consent ending at t0+3600 therefore falls before the event end,
     * and one ending at t0+9000 falls after it.
     */
    private val event = EventSummary("e1", "Acme", "Expo", "Europe/Paris", t0, t0.plusSeconds(7200), EventStatus.ACTIVE, 3, true)
    private fun profile(consent: Instant, mine: Boolean = false) =
        DirectoryProfile("m1", "Ann", "BEGIN:VCARD\r\nEND:VCARD\r\n", "https://h/c.vcf", null, consent, 2, mine)

    /**
     * Each writer paired with its reader must give back an equal value.
     */
    @Test
    fun jsonReadsBackWhatItWritesAndRejectsUnknownStatus() {
        assertEquals(event, EventJson.eventSummary(EventJson.eventSummaryJson(event).toString()))
        val snapshot = DirectorySnapshot("e1", false, 5, listOf(profile(t0)), listOf("m2"))
        assertEquals(snapshot, EventJson.directorySnapshot(EventJson.directorySnapshotJson(snapshot)))
        // The profile is written with no openpgpFingerprint key at all, rather than with a null
        // value.
        assertFalse(EventJson.directoryProfileJson(profile(t0)).has("openpgpFingerprint"))
        assertThrows(IllegalArgumentException::class.java) {
            // The round trip succeeds while the bare enum name "ACTIVE" throws. So the status
            // written on the wire is not the enum name, and any status not in that form is
            // refused.
            EventJson.eventSummary(EventJson.eventSummaryJson(event).put("status", "ACTIVE"))
        }
        // A JSON null is absent: required readers throw, nullable ones give null.
        val nulls = JSONObject("{\"a\":null,\"t\":\"soon\"}")
        // A JSON null is treated like a missing key.
        assertNull(nulls.nullableString("a"))
        assertThrows(IllegalArgumentException::class.java) { nulls.requiredString("a") }
        // A value that is present but cannot be parsed as an instant fails with a message naming
        // its key.
        assertEquals("Invalid t", assertThrows(IllegalArgumentException::class.java) { nulls.requiredInstant("t") }.message)
    }

    @Test
    fun responseEnvelopeGivesServerTimeDataOrTheErrorCode() {
        val time = "\"serverTime\":\"$t0\""
        val (serverTime, data) = EventJson.response("{\"ok\":true,$time,\"data\":{\"x\":1}}")
        // On success the reply gives back the parsed serverTime and the data object.
        assertEquals(t0 to 1, serverTime to data.getInt("x"))
        fun code(json: String) = assertThrows(EventServiceException::class.java) { EventJson.response(json) }.code
        assertEquals("MEMBERSHIP_INACTIVE", code("{\"ok\":false,$time,\"error\":{\"code\":\"MEMBERSHIP_INACTIVE\"}}"))
        // Without "ok" the reply counts as failed, and with no error object the code falls back to
        // UNKNOWN.
        assertEquals("UNKNOWN", code("{$time,\"data\":{}}"))
        // A success must carry both data and serverTime. Lacking either is a malformed reply
        // (IllegalArgumentException), not a service error.
        assertThrows(IllegalArgumentException::class.java) { EventJson.response("{\"ok\":true,$time}") }
        assertThrows(IllegalArgumentException::class.java) { EventJson.response("{\"ok\":true,\"data\":{}}") }
        // The request envelope wraps the action and payload under version 1.
        assertEquals(
            "{\"version\":1,\"action\":\"device.events\",\"payload\":{}}",
            EventJson.envelope("device.events", JSONObject()),
        )
    }

    /**
     * Serves as both transport and signer and returns the same reply to every post. It records
     * each post's URL, body and headers, and every nonce it is asked to sign.
     */
    private class Recorder(private val reply: HttpResponse) : HttpTransport, EventRequestSigner {
        val sent = mutableListOf<Triple<String, String, Map<String, String>>>()
        val nonces = mutableListOf<ByteArray>()
        override val publicKeySpkiBase64Url = "key"
        /**
         * The fake signature packs the method, path and body length, so the test can see exactly
         * what was signed.
         */
        override fun headers(method: String, path: String, body: ByteArray, timestamp: Instant, nonce: ByteArray) =
            mapOf("sig" to "$method $path ${String(body).length}").also { nonces += nonce }
        override fun post(url: String, body: ByteArray, headers: Map<String, String>) =
            reply.also { sent += Triple(url, String(body), headers) }
    }

    @Test
    fun clientSignsTheEnvelopeAndMapsResponsesToErrors() {
        // The same Recorder fills the signer and transport roles of the client built here.
        fun client(reply: HttpResponse) = Recorder(reply).let { it to EventApiClient(it, "https://h/events", it) }
        val (ok, api) = client(HttpResponse(200, "{\"ok\":true,\"serverTime\":\"$t0\",\"data\":{}}"))
        api.call("device.events", JSONObject())
        api.call("invite.resolve", JSONObject(), signed = false)
        val body = EventJson.envelope("device.events", JSONObject())
        // The signed request goes to the full URL with the envelope as its body, and is signed as
        // POST over the URL's path /events.
        assertEquals(Triple("https://h/events", body, mapOf("sig" to "POST /events ${body.length}")), ok.sent[0])
        // A call with signed = false is sent with no headers.
        assertEquals(emptyMap<String, String>(), ok.sent[1].third)
        // Only the signed call asked for headers, so exactly one nonce exists, and it is 16 bytes.
        assertEquals(16, ok.nonces.single().size)
        api.call("device.events", JSONObject())
        // A second signed call gets a different nonce.
        assertNotEquals(ok.nonces[0].toList(), ok.nonces[1].toList())
        assertThrows(IllegalArgumentException::class.java) {
            // A field of 1,048,576 characters makes the request too large. It is refused with
            // IllegalArgumentException rather than mapped to a service error.
            api.call("publication.put", JSONObject().put("selectedVcard", "x".repeat(1_048_576)))
        }
        fun code(reply: HttpResponse) =
            assertThrows(EventServiceException::class.java) { client(reply).second.call("device.events", JSONObject()) }.code
        // An empty or non-JSON body on an error status yields "HTTP_" plus the status code.
        assertEquals("HTTP_503", code(HttpResponse(503, "")))
        assertEquals("HTTP_502", code(HttpResponse(502, "<html>")))
        // A 200 reply that is not JSON is INVALID_RESPONSE.
        assertEquals("INVALID_RESPONSE", code(HttpResponse(200, "<html>")))
        // A JSON error envelope keeps its own code even under a 403 status.
        assertEquals("NOT_CREATOR", code(HttpResponse(403, "{\"ok\":false,\"serverTime\":\"$t0\",\"error\":{\"code\":\"NOT_CREATOR\"}}")))
    }

    @Test
    fun pruningDropsLapsedConsentAndEveryProfileOfAnEndedOrClosedEvent() {
        val cached = CachedEvent(event, "m0", 4, listOf(profile(t0), profile(t0.plusSeconds(60))))
        // Consent ending exactly at now is dropped, while consent ending a minute later stays.
        // Consent must therefore end strictly after now.
        assertEquals(listOf(profile(t0.plusSeconds(60))), cached.pruned(t0).profiles)
        assertEquals(emptyList<DirectoryProfile>(), cached.pruned(event.endsAt).profiles)
        // A closed event keeps no profiles even a minute before t0, while both consents are still
        // running.
        assertEquals(
            emptyList<DirectoryProfile>(),
            cached.copy(event = event.copy(status = EventStatus.CLOSED)).pruned(t0.minusSeconds(60)).profiles,
        )
    }

    @Test
    fun visibilityEndsAtConsentOrEventEndAndRenewalIsForMyShortConsentOnly() {
        val short = profile(t0.plusSeconds(3600), mine = true)
        // The deadline is the earlier of consent end and event end. t0+3600 wins over t0+7200,
        // while t0+9000 loses to it.
        assertEquals(short.consentUntil, EventVisibility.deadline(short, event))
        assertEquals(event.endsAt, EventVisibility.deadline(profile(t0.plusSeconds(9000)), event))
        assertTrue(EventVisibility.isVisible(short, event, t0))
        // Visibility ends at the deadline itself, not just after it.
        assertFalse(EventVisibility.isVisible(short, event, short.consentUntil))
        assertFalse(EventVisibility.isVisible(short, event.copy(status = EventStatus.CLOSED), t0))
        // Renewal is asked for only on my own profile whose consent ends before the event. A
        // consent reaching endsAt is not short.
        assertTrue(EventVisibility.needsRenewal(short, event))
        assertFalse(EventVisibility.needsRenewal(short.copy(isMine = false), event))
        assertFalse(EventVisibility.needsRenewal(profile(event.endsAt, mine = true), event))
    }

    @Test
    fun compactCardIsCrlfWithTheFingerprintBeforeEndAndAtMost950Bytes() {
        // Both LF and CRLF become CRLF, and the trailing blank line goes. The fingerprint line is
        // placed just before END:VCARD.
        assertEquals(
            "BEGIN:VCARD\r\nFN:Ann\r\nX-OPENPGP-FPR:AB12\r\nEND:VCARD\r\n",
            EventProfileDraft.compactVcard("BEGIN:VCARD\r\nFN:Ann\nEND:VCARD\r\n\r\n", "AB12"),
        )
        // Text without BEGIN and END lines is refused.
        assertThrows(EventDraftException::class.java) { EventProfileDraft.compactVcard("FN:Ann", null) }
        // The note is only 460 characters, but each é is 2 UTF-8 bytes. With CRLF framing the card
        // is 13 + 5 + 920 + 2 + 11 = 951 bytes, one over the 950-byte limit.
        val big = "BEGIN:VCARD\nNOTE:${"é".repeat(460)}\nEND:VCARD"
        assertThrows(EventDraftException::class.java) { EventProfileDraft.compactVcard(big, null) }
    }
}
