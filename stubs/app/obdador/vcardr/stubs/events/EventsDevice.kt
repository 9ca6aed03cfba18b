// Stands for another phone running the app, for tests: its own P-256 key (the app keeps its key in
// AndroidKeyStore), signing requests as AndroidKeystoreEventSigner does, so it can serve as a test-side signer
// for the app's own clients, or make another member join or publish through EventsServer's envelope API.
package app.obdador.vcardr.stubs.events

import app.obdador.vcardr.EventApiClient
import app.obdador.vcardr.EventCanonicalRequest
import app.obdador.vcardr.EventRequestSigner
import app.obdador.vcardr.EventScreenClient
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class EventsDevice : EventRequestSigner {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    override val publicKeySpkiBase64Url: String = encoder.encodeToString(keys.public.encoded)

    /** This device's envelope API and Siren API clients. */
    val api = EventApiClient(this, EventsServer.BASE_URL)
    val screens = EventScreenClient(this, null, null, EventsServer.BASE_URL)

    override fun headers(method: String, path: String, body: ByteArray, timestamp: Instant, nonce: ByteArray): Map<String, String> {
        val encodedNonce = encoder.encodeToString(nonce)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(EventCanonicalRequest.bytes(method, path, body, timestamp.epochSecond, encodedNonce))
            sign()
        }
        return mapOf(
            "x-vcardr-public-key" to publicKeySpkiBase64Url,
            "x-vcardr-timestamp" to timestamp.epochSecond.toString(),
            "x-vcardr-nonce" to encodedNonce,
            "x-vcardr-signature" to encoder.encodeToString(signature),
        )
    }

    /** Joins the event of an invite token (the last part of an invite URL); returns the event's id. */
    fun join(inviteToken: String): String =
        api.call("event.join", JSONObject().put("inviteToken", inviteToken)).second.getJSONObject("event").getString("id")

    /** Publishes this device's card in an event until the event ends; returns the profile. */
    fun publish(eventId: String, displayName: String, vcard: String): JSONObject =
        api.call(
            "publication.put",
            JSONObject().put("eventId", eventId).put("displayName", displayName).put("selectedVcard", vcard)
                .put("consentFrom", Instant.now().toString()).put("consentUntil", Instant.now().plusSeconds(366L * 86_400).toString()),
        ).second.getJSONObject("profile")
}
