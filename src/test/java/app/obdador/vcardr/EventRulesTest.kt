/*
 * Exercises the parsing, projection, signing, caching and media rules that event mode is built on,
 * with one area per test. Robolectric runs with native graphics, so Bitmap encoding and decoding
 * really happen. The tests share no state, and each builds its inputs in place. Tests that would
 * touch the network give EventScreenClient a lambda or an anonymous transport instead. That
 * transport records what is sent and decides what comes back, so no server is involved.
 */
package app.obdador.vcardr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.StandIns
import app.obdador.vcardr.stubs.events.EventsDevice
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The rules event mode rests on.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventRulesTest {
    /**
     * Builds a child entity whose only link is self, which is what replacingEntity uses to find a
     * child's place. Any extra classes passed in become the entity's classes.
     */
    private fun self(href: String, title: String, vararg classes: String) =
        SirenEntity(classes.toList(), title = title, links = listOf(SirenLink(listOf("self"), href)))

    @Test
    fun sirenParsesRoundTripsAndProjectsByProvenance() {
        val entity = EventSiren.parseEntity(
            """{"class":["screen"],"properties":{"n":3.0},
            "entities":[{"class":["online"],"title":"live"},{"class":["offline"],"title":"saved"},{"title":"always"}],
            "actions":[{"name":"register","href":"https://h/d","class":["platform-identity","automatic"]},{"name":"go","href":"https://h/g","method":"post"}],
            "links":[{"rel":["self"],"href":"https://h/s"},{"rel":["x"],"href":"https://h/x","class":["online"]}]}""",
        )
        // A whole-number JSON value written as 3.0 comes back as the Long 3, not as a Double.
        assertEquals(3L, entity.properties["n"])
        // Serialising the entity and parsing it again must give an equal entity.
        assertEquals(entity, EventSiren.parseEntity(EventSiren.toJson(entity).toString()))
        // The LIVE projection keeps the child classed online and the unclassed child, and drops
        // the one classed offline. It also leaves out the register action, which is classed
        // platform-identity and automatic.
        val live = entity.projected(SirenProvenance.LIVE)!!
        assertEquals(listOf("live", "always"), live.entities.map { it.title })
        assertEquals(listOf("go"), live.actions.map { "${it.name}" })
        // The action's method "post" comes out as "POST".
        assertEquals("POST", live.actions.single().method)
        // The CACHED projection keeps the offline and unclassed children, and drops the link
        // classed online, leaving only self.
        val cached = entity.projected(SirenProvenance.CACHED)!!
        assertEquals(listOf("saved", "always"), cached.entities.map { it.title })
        assertEquals(listOf("self"), cached.links.flatMap { it.rel })
        // An entity classed online has no cached form at all: it projects to null rather than to
        // an empty entity.
        assertNull(SirenEntity(listOf("online")).projected(SirenProvenance.CACHED))
    }

    @Test
    fun liveReplacementFindsItsPlaceBySelfLink() {
        val screen = SirenEntity(listOf("screen"), entities = listOf(self("https://h/events/a", "A"), self("https://h/events/b", "B")))
        // A trailing slash still matches events/a, so A2 takes A's place and the order of the
        // children is kept.
        val replaced = screen.replacingEntity(self("https://h/events/a/", "A2")) as SirenReplacementResult.Replaced
        assertEquals(listOf("A2", "B"), replaced.entity.entities.map { it.title })
        assertEquals(SirenReplacementResult.Missing, screen.replacingEntity(self("https://h/events/c", "C")))
        // A query string makes the href differ, so no child matches and the result is Missing.
        assertEquals(SirenReplacementResult.Missing, screen.replacingEntity(self("https://h/events/a?x=1", "A3")))
        val twice = screen.copy(entities = screen.entities + self("https://h/events/b", "B"))
        // Two children with the same self href make the target Ambiguous; neither of them is
        // replaced.
        assertEquals(SirenReplacementResult.Ambiguous, twice.replacingEntity(self("https://h/events/b", "B2")))
        val other = self("https://h/other", "Other", "screen")
        // An entity classed screen replaces the whole screen, even though its self href matches no
        // child.
        assertEquals(SirenReplacementResult.Replaced(other), screen.replacingEntity(other))
    }

    @Test
    fun presentationDirectiveIsBoundedAndRevealsInOrderUnlessMotionIsReduced() {
        fun directive(effect: String) = SirenEntity(
            properties = mapOf(
                "presentation" to mapOf(
                    "trigger" to "enter", "target" to "content-entities", "replay" to "always",
                    "sequence" to mapOf("mode" to "stagger", "intervalMilliseconds" to 1_500L),
                    "transition" to mapOf("effect" to effect, "durationMilliseconds" to 9_999L, "easing" to "standard"),
                ),
            ),
        ).presentationDirectiveOrNull()
        val fade = directive("fade")!!
        // Out-of-range values are clamped: the interval of 1 500 becomes 1 000, and the duration
        // of 9 999 becomes 2 000.
        assertEquals(1_000 to 2_000, fade.sequence.intervalMilliseconds to fade.transition.durationMilliseconds)
        assertTrue(fade.animatesInitialContent)
        // With an interval of 1 000, index 3 waits 3 000, but index 7 waits 5 000 instead of 7
        // 000, so the stagger has a cap.
        assertEquals(listOf(0, 3_000, 5_000), listOf(0, 3, 7).map { fade.revealDelayMilliseconds(it, reduceMotion = false) })
        assertEquals(0, fade.revealDelayMilliseconds(3, reduceMotion = true))
        // Item 2 is still hidden at opacity 0 while only one item has been revealed. With reduced
        // motion, the next line expects it to be Visible at once.
        assertEquals(0f, fade.visualState(2, revealedCount = 1, presentationComplete = false, reduceMotion = false).opacity)
        assertEquals(SirenPresentationVisualState.Visible, fade.visualState(2, 1, presentationComplete = false, reduceMotion = true))
        // An unknown effect makes the whole directive null, not just its transition.
        assertNull(directive("spin"))
    }

    @Test
    fun markdownKeepsBlocksAndStylesAndLinksOnlySafeTargets() {
        // The input mixes CRLF and LF line endings, and a blank line separates the paragraph from
        // the list.
        val document = SirenMarkdownDocument.parse(
            "Hi **big** _it_ `c` [site](https://a.example/x) [bad](javascript:alert(1))\r\n\r\n- one\n12. two",
        )
        // The ordered item keeps its written number, 12, and is not renumbered from 1.
        assertEquals(
            listOf(SirenMarkdownBlockKind.Paragraph, SirenMarkdownBlockKind.UnorderedItem, SirenMarkdownBlockKind.OrderedItem(12)),
            document.blocks.map { it.kind },
        )
        val runs = document.blocks.first().runs
        assertTrue(SirenMarkdownRun("big", setOf(SirenMarkdownStyle.Strong)) in runs)
        assertTrue(SirenMarkdownRun("c", setOf(SirenMarkdownStyle.Code)) in runs)
        // Only the https link keeps a target; the run for the javascript: link carries no link.
        assertEquals(listOf("https://a.example/x"), runs.mapNotNull { it.link })
    }

    @Test
    fun screenClientSignsChecksTargetsAndReadsProblems() {
        var sent: Pair<Map<String, String>, String>? = null
        var reply = HttpResponse(200, """{"class":["screen"]}""", "application/vnd.siren+json")
        // The transport records the headers and body of each request and returns whatever reply
        // holds at that moment. Later steps change the answer by reassigning reply.
        val client = EventScreenClient(
            EventsDevice(),
            transport = EventHttpTransport { _, _, body, headers -> sent = headers to String(body ?: ByteArray(0)); reply },
            rootUrl = "https://h.example/events",
        )
        // A URL on a host other than rootUrl's host is refused.
        assertThrows(IllegalArgumentException::class.java) { client.load("https://other.example/events") }
        val publication = listOf("profile-publication")
        val join = SirenAction(
            "join", "https://h.example/invite/t/join", "POST",
            fields = listOf(SirenField("publishProfile", "checkbox", false, classes = publication), SirenField("displayName", classes = publication), SirenField("note")),
        )
        // The fields classed profile-publication depend on publishProfile. While it is false,
        // displayName is left out even though a value was given. The unclassed note is still sent,
        // and the checkbox is sent as JSON false.
        client.submit(join, mapOf("displayName" to "Ann", "note" to "hi"))
        assertEquals("""{"publishProfile":false,"note":"hi"}""", sent!!.second)
        assertTrue("x-vcardr-signature" in sent!!.first)
        assertThrows(IllegalArgumentException::class.java) {
            client.submit(SirenAction("search", "https://h.example/events", fields = listOf(SirenField("q", value = "x"))))
        }
        // A problem+json reply becomes an EventProblemException that carries the field errors and
        // the name of the action.
        reply = HttpResponse(422, """{"type":"t","title":"Check","status":422,"errors":[{"field":"displayName","detail":"Too long"}],"action":"join"}""", "application/problem+json")
        val problem = assertThrows(EventProblemException::class.java) { client.load("https://h.example/events") }.problem
        assertEquals(listOf(ProblemFieldError("displayName", "Too long")) to "join", problem.errors to problem.action)
        // An HTML reply fails with INVALID_RESPONSE rather than being parsed.
        reply = HttpResponse(200, "<html/>", "text/html")
        assertEquals("INVALID_RESPONSE", assertThrows(EventServiceException::class.java) { client.load("https://h.example/events") }.code)
    }

    @Test
    fun aCancelledUpdatesStreamEndsCancelledNotAsANetworkFailure() {
        // The streaming transport never responds and only waits until it is cancelled.
        val client = EventScreenClient(EventsDevice(), rootUrl = "https://h.example/events", streamingTransport = object : EventStreamingTransport {
            override suspend fun open(url: String, headers: Map<String, String>, onResponse: (Int, String?) -> Unit, onLine: suspend (String) -> Unit) =
                awaitCancellation()
        })
        var ended: Throwable? = null
        runBlocking {
            val updates = SirenLink(listOf("updates"), "https://h.example/events/u", type = "text/event-stream")
            val job = launch { try { client.collectUpdates(updates, null) {} } catch (error: Throwable) { ended = error } }
            // yield lets the launched job start and reach the transport before it is cancelled.
            // Without it, the job could be cancelled before it ever ran, and the test would prove
            // nothing about the stream.
            yield()
            job.cancel()
        }
        // The caught error must be the CancellationException itself, not a network failure that
        // wraps it.
        assertTrue(ended.toString(), ended is CancellationException)
    }

    @Test
    fun cacheRedactsInvitesPrunesMembersAndExpiredProfilesAndDropsEndedEvents() {
        val now = Instant.parse("2030-01-01T00:00:00Z")
        // A fixed clock makes the expiry checks repeatable.
        val cache = EventScreenCache(createTempDirectory().toFile(), Clock.fixed(now, ZoneOffset.UTC))
        // Each screen holds four kinds of child: a summary that ends a month after now, a member,
        // an invitation, and two profiles. One profile's consent ended a day before now, and the
        // other's runs a day past it. The screen also has invite and self links.
        fun screen(status: String) = SirenEntity(
            listOf("screen", "event"),
            entities = listOf(
                SirenEntity(listOf("event", "summary"), mapOf("status" to status, "endsAt" to "2030-02-01T00:00:00Z"), title = "Summary"),
                SirenEntity(listOf("member"), title = "Member"), SirenEntity(listOf("event-invitation"), title = "Invitation"),
                SirenEntity(listOf("profile"), mapOf("consentUntil" to "2029-12-31T00:00:00Z"), title = "Lapsed"),
                SirenEntity(listOf("profile"), mapOf("consentUntil" to "2030-01-02T00:00:00Z"), title = "Kept"),
            ),
            links = listOf(SirenLink(listOf("invite"), "https://h/invite/t"), SirenLink(listOf("self"), "https://h/events/e")),
        )
        cache.save(screen("active"), now)
        val loaded = cache.load()!!.entity
        // Only the summary and the profile whose consent is still running survive. The member, the
        // invitation and the lapsed profile are pruned.
        assertEquals(listOf("Summary", "Kept"), loaded.entities.map { it.title })
        // The invite link is removed from the saved copy, leaving only self.
        assertEquals(listOf("self"), loaded.links.flatMap { it.rel })
        // After a device-link screen is saved, load gives nothing, even though a copy was saved
        // just before.
        cache.save(SirenEntity(listOf("screen", "device-link")), now)
        assertNull(cache.load())
        // A screen whose event status is closed is not kept either.
        cache.save(screen("closed"), now)
        assertNull(cache.load())
    }

    @Test
    fun signerHeadersSignTheCanonicalRequest() {
        StandIns.install(ApplicationProvider.getApplicationContext())
        // The nonce bytes are 0 to 15, so the header can be compared with their own base64url
        // encoding.
        val nonce = ByteArray(16) { it.toByte() }
        // The 900 nanoseconds are dropped, and the timestamp header carries whole seconds only.
        val headers = AndroidKeystoreEventSigner().headers("POST", "/events/x", "{}".toByteArray(), Instant.ofEpochSecond(1_700_000_000, 900), nonce)
        val decoder = Base64.getUrlDecoder()
        assertEquals("1700000000", headers["x-vcardr-timestamp"])
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(nonce), headers["x-vcardr-nonce"])
        // Verifies the signature with the public key taken from the headers. The signed bytes are
        // rebuilt from the same method, path, body, seconds and encoded nonce. Any change to how
        // the signer builds that message makes verification fail.
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(headers["x-vcardr-public-key"]))))
            update(EventCanonicalRequest.bytes("POST", "/events/x", "{}".toByteArray(), 1_700_000_000, headers["x-vcardr-nonce"]!!))
            verify(decoder.decode(headers["x-vcardr-signature"]))
        }
        assertTrue(verified)
        // An 8-byte nonce is refused, while the 16-byte nonce above is accepted.
        assertThrows(IllegalArgumentException::class.java) { AndroidKeystoreEventSigner().headers("GET", "/events", ByteArray(0), Instant.EPOCH, ByteArray(8)) }
    }

    @Test
    fun openPgpKeyGivesItsFingerprintAndEmailsAndRejectsDamage() {
        val key = OpenPgpPublicKey.parse(CAMILLE_KEY.toByteArray())
        // The fingerprint comes out as 40 upper-case hex digits with no spaces.
        assertEquals("B1962A50234702AE5C115AB5EEC3894B005F824F", key.fingerprint)
        assertEquals(listOf("camille.moreau@example.org"), key.emailAddresses)
        // Email matching ignores case.
        assertTrue(key.matchesAny(listOf("Camille.Moreau@Example.org")))
        assertFalse(key.matchesAny(listOf("sam@example.net")))
        // Damaging the armor's checksum line must make parsing fail.
        assertThrows(IllegalArgumentException::class.java) { OpenPgpPublicKey.parse(CAMILLE_KEY.replace("=aflY", "=AAAA").toByteArray()) }
        // Two armored keys joined together are refused rather than read as the first key only.
        assertThrows(IllegalArgumentException::class.java) { OpenPgpPublicKey.parse((CAMILLE_KEY + SAM_KEY).toByteArray()) }
    }

    @Test
    fun eventPhotoIsABoundedJpeg() {
        val source = Bitmap.createBitmap(2_000, 1_000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val jpeg = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val normalised = EventPhoto.normalize(jpeg)
        val decoded = BitmapFactory.decodeByteArray(normalised, 0, normalised.size)
        // The longer side is scaled to 512 and the 2:1 ratio is kept, which gives 512 × 256.
        assertEquals(512 to 256, decoded.width to decoded.height)
        assertThrows(IllegalArgumentException::class.java) { EventPhoto.normalize(ByteArray(EventPhoto.MAX_INPUT_BYTES + 1)) }
    }

    @Test
    fun publishFormStartsFromMyCardAndSendsThePhotoAsPhotoSubmissionSays() {
        val photo = SirenField("photo", "checkbox", classes = listOf("photo", "opt-in", "selected"))
        val action = SirenAction(
            "publish", "https://h/p", "POST",
            fields = listOf(SirenField("displayName", value = "Old"), SirenField("selectedVcard", "hidden"), photo, SirenField("publicKeyArmor", "hidden")),
        )
        // The snapshot's name replaces the field's own value, and the hidden fields receive the
        // vCard and the saved armor. The photo checkbox starts as true because the field is
        // classed selected.
        assertEquals(
            mapOf("displayName" to "Ann", "selectedVcard" to "BEGIN:VCARD", "photo" to true, "publicKeyArmor" to "ARMOR"),
            initialValues(action, EventCardSnapshot("Ann", "BEGIN:VCARD", null), EventProfileAssetsStore.SavedKey("ARMOR", "F", emptyList(), emptyList())),
        )
        // While the field is classed selected, the traces are as follows. false with data gives
        // (true, no data). true with data sends the data. true with no data gives false.
        assertEquals(PhotoPublicationSubmission(true, null), photo.photoSubmission(false, "b64"))
        assertEquals(PhotoPublicationSubmission(true, "b64"), photo.photoSubmission(true, "b64"))
        assertEquals(PhotoPublicationSubmission(false, null), photo.photoSubmission(true, null))
        // Once the selected class is removed, true with no data gives true.
        assertEquals(PhotoPublicationSubmission(true, null), photo.copy(classes = listOf("photo", "opt-in")).photoSubmission(true, null))
    }

    companion object {
        // Public keys made with gpg --quick-gen-key (ed25519) for these tests.
        val CAMILLE_KEY = """
            -----BEGIN PGP PUBLIC KEY BLOCK-----

            mDMEayMGEhYJKwYBBAHaRw8BAQdAFm2bEpkuhJmaU55bux49tcEU25omRQRRLxcH
            qb/jHbq0K0NhbWlsbGUgTW9yZWF1IDxjYW1pbGxlLm1vcmVhdUBleGFtcGxlLm9y
            Zz6IkAQTFggAOBYhBLGWKlAjRwKuXBFate7DiUsAX4JPBQJrIwYSAhsDBQsJCAcC
            BhUKCQgLAgQWAgMBAh4BAheAAAoJEO7DiUsAX4JPcFABAKEHzO/DtvcJnxHLOWfa
            ySMT4Q2BU7IHMpXolzfPM4ZcAP9uGC3gjkXsXXBnAksAGlOlZ4G7A4g48TCLCJG8
            mz8hAA==
            =aflY
            -----END PGP PUBLIC KEY BLOCK-----
        """.trimIndent() + "\n"
        val SAM_KEY = """
            -----BEGIN PGP PUBLIC KEY BLOCK-----

            mDMEayMGEhYJKwYBBAHaRw8BAQdAyWXwOpk4dEJ5jaVGYYqeC7vIprX2KpZeOgjC
            UFOmlRe0G1NhbSBPdGhlciA8c2FtQGV4YW1wbGUubmV0PoiQBBMWCAA4FiEETgnj
            9OWN4OG3M15oZeK4ldDZS7QFAmsjBhICGwMFCwkIBwIGFQoJCAsCBBYCAwECHgEC
            F4AACgkQZeK4ldDZS7RCuAEAjwQx6+U9myrGTXYPIRvOiXqcFm69HVzTUPBjdSXa
            9X4BAJ56uyTw3Wbk/sHfmicCTIiRaiqThK8Qo4yaTHLnKyME
            =dgky
            -----END PGP PUBLIC KEY BLOCK-----
        """.trimIndent() + "\n"
    }
}
