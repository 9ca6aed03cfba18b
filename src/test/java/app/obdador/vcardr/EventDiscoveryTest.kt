/*
 * Tests the event discovery screens in two ways. First, through MainActivity, against the local
 * EventsServer, with helpers that wait for text, click the last matching button and type into
 * labelled fields. Second, through EventScreenController, over an in-memory EventScreenApi. There,
 * unconfined dispatchers run every command and stream inline, and the test records each stream's
 * cursor and link, how many live streams are open, and the retry delays asked for. Each stream's
 * messages come from a queue that collectUpdates consumes one list at a time. Reloads come from a
 * second queue, in which null stands for a network failure.
 */
package app.obdador.vcardr

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.StandIns
import app.obdador.vcardr.stubs.events.EventsDevice
import app.obdador.vcardr.stubs.events.EventsServer
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A fixed screen size keeps what is in view, and so what the lazy lists compose, the same on every
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EventDiscoveryTest {
    /**
     * An empty compose rule, since the activities are built by Robolectric rather than by the
     * rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = EventsServer.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Installs the StandIns into the application before each test.
     */
    @Before
    fun install() = StandIns.install(app)

    private fun launch(link: String? = null): ActivityController<MainActivity> {
        // The extra points the app at the test server's base URL.
        val intent = Intent(app, MainActivity::class.java).putExtra("app.obdador.vcardr.EVENT_API_BASE_URL", server.baseUrl)
        // With a link, the intent becomes a VIEW of that URL, as when a link is opened from
        // outside the app.
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The tagged list may be absent, so the scroll is attempted inside runCatching. The wait
     * succeeds once any node contains the text, within 15 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        // The draft's list composes only what is in view: it is scrolled to the text first.
        runCatching { rule.onNodeWithTag("eventDiscoveryProgress").performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // Clicks the last clickable node with this text (a dialog's button comes after the screen's).
    private fun click(text: String) {
        waitFor(text)
        // When a screen button and a dialog button share a text, onLast picks the dialog's.
        val node = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()
        // Not every node sits in a scrollable container, so a failed scroll is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * A field is found by a text input whose label contains the given text.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)

    private fun createEvent(dates: String) {
        launch()
        click("Event")
        // The first "Create an event" click opens the form, and the second submits it.
        click("Create an event")
        type("Organiser", "Acme")
        type("Event", "Expo")
        type("Dates", dates)
        click("Create an event")
        // Waits for the analysis section of the draft.
        waitFor("What we found")
    }

    /**
     * Creates an event signed by the given signer, and returns its invite URL.
     */
    private fun newEvent(signer: EventRequestSigner, name: String): String = EventApiClient(signer, server.baseUrl).call(
        "event.create",
        JSONObject().put("companyName", "Acme").put("eventName", name).put("timezone", "UTC")
            .put("startsAt", Instant.now().toString()).put("endsAt", Instant.now().plusSeconds(86_400).toString()),
        true,
    ).second.getString("inviteUrl")

    @Test
    fun creatingAnEventStreamsItsAnalysisThenConfirmsTheReadyDraft() {
        // Dates ten days ahead, in "first to last" form.
        val day = LocalDate.now().plusDays(10)
        createEvent("$day to ${day.plusDays(1)}")
        // The ready draft opens its confirm-event form at once.
        click("Create the event")
        waitFor("Share invite")
    }

    @Test
    fun aDraftNeedingInputShowsItsProblemAndListsItsConfirmAction() {
        // Empty dates leave the draft needing input.
        createEvent("")
        waitFor("We need a few details")
        click("Create the event")
        val day = LocalDate.now().plusDays(3).toString()
        type("First day", day)
        type("Last day", day)
        click("Create the event")
        waitFor("Share invite")
    }

    @Test
    fun invitationLinksOpenTheInvitationAtStartAndWhileRunning() {
        val other = EventsDevice()
        val activity = launch(newEvent(other, "Expo A"))
        waitFor("invites you to Expo A")
        // The first click is the screen's Join button, and the second confirms in the dialog.
        click("Join")
        click("Join")
        waitFor("Leave the event")
        // A second link, delivered while the activity runs, opens its own invitation.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(newEvent(other, "Expo B"))))
        waitFor("invites you to Expo B")
    }

    @Test
    fun approvingADeviceLinkShowsMyEventsOnTheOtherDevice() {
        // This device creates Expo C first, so that it has an event to share.
        newEvent(AndroidKeystoreEventSigner(), "Expo C")
        val other = EventsDevice()
        // The other device follows the link-device action and takes the approval link it produces.
        val link = other.screens.submit(other.screens.load(server.baseUrl).action("link-device")!!).link("approval")!!.href
        launch(link)
        waitFor("asks to use your events")
        click("Approve")
        // Approving also asks to confirm, hence the second click.
        click("Approve")
        waitFor("Your events:")
        assertTrue(other.screens.load(server.baseUrl).entities.any { it.title == "Expo C" })
    }

    @Test
    fun recoveryActionsAskToConfirmAndTheAnalysisUnfolds() {
        // A needs-input draft, built by hand, whose analysis section is collapsed and which offers
        // a discard action.
        val recovery = EventSiren.parseEntity(
            """{"class":["event-draft","event-analysis-progress","needs-input"],"properties":{"revision":4},"entities":[
            {"class":["analysis-results","disclosure","collapsed"],"rel":["analysis"],"title":"What we found",
            "entities":[{"class":["analysis-step"],"title":"Dates"}]}],"actions":[{"name":"discard","title":"Discard","href":"$draftUrl"}]}""",
        )
        var submitted: String? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            EventDiscoveryProgress(recovery, recovery, reconnecting = false, onSubmit = { action, _ -> submitted = action.name })
        }
        // While collapsed, the analysis steps are not composed.
        assertTrue(rule.onAllNodes(hasText("Dates")).fetchSemanticsNodes().isEmpty())
        click("What we found")
        waitFor("Dates")
        click("Discard")
        // Discard asks to confirm first. Only the confirming click submits the action.
        waitFor("Are you sure?")
        click("Discard")
        assertEquals("discard", submitted)
    }

    // The stream's edge cases, against a fake API: Unconfined dispatchers run each command and stream at once.
    private val draftUrl = "https://127.0.0.1/events/drafts/d"

    /**
     * A draft of the given kind and revision, with a self link and an event-stream updates link
     * under draftUrl.
     */
    private fun draft(kind: String, revision: Int) = """{"class":["event-draft","event-analysis-progress","$kind"],
        "properties":{"revision":$revision},"links":[{"rel":["self"],"href":"$draftUrl"},
        {"rel":["updates"],"href":"$draftUrl/updates","type":"text/event-stream"}]}"""

    private val liveUrl = "https://127.0.0.1/events/live"

    /**
     * A screen whose updates link is under liveUrl, so its stream stays open.
     */
    private fun screen(name: String) = """{"class":["screen"],"links":[{"rel":["self"],"href":"$liveUrl/$name"},
        {"rel":["updates"],"href":"$liveUrl/$name/updates","type":"text/event-stream"}]}"""

    /**
     * Each collectUpdates call takes the next queued message list. Each load takes the next
     * reload, and a null reload fails with a network error.
     */
    private inner class FakeApi(vararg streams: List<EventStreamMessage>, val reloads: MutableList<String?>) : EventScreenApi {
        val streams = streams.toMutableList()
        val cursors = mutableListOf<String?>()
        val links = mutableListOf<String>()
        /**
         * Counts live streams that are currently open.
         */
        var open = 0
        val delays = mutableListOf<Long>()
        /**
         * Uses a cache that keeps nothing, and runs everything on Dispatchers.Unconfined. The
         * retry delay is recorded instead of waited.
         */
        val controller = EventScreenController(
            this, object : EventScreenCacheStore {
                override fun load(): CachedEventScreen? = null
                override fun save(entity: SirenEntity, retrievedAt: Instant) = Unit
                override fun clear() = Unit
            },
            CoroutineScope(Dispatchers.Unconfined), ioDispatcher = Dispatchers.Unconfined,
            mainDispatcher = Dispatchers.Unconfined, retryDelay = { delays += it },
        )

        override fun load(href: String, signed: Boolean) =
            EventSiren.parseEntity(reloads.removeAt(0) ?: throw EventServiceException("NETWORK_UNAVAILABLE"))
        /**
         * Every submitted action answers with an analyzing draft at revision 0.
         */
        override fun submit(action: SirenAction, overrides: Map<String, Any?>) = EventSiren.parseEntity(draft("analyzing", 0))
        override suspend fun collectUpdates(link: SirenLink, lastEventId: String?, onMessage: suspend (EventStreamMessage) -> Unit) {
            cursors += lastEventId
            links += link.href
            // With no list left, the stream fails at once.
            streams.removeFirstOrNull()?.forEach { onMessage(it) } ?: throw EventServiceException("NETWORK_UNAVAILABLE")
            // A live screen's stream stays open until it is cancelled.
            if (link.href.startsWith(liveUrl)) try { open++; awaitCancellation() } finally { open-- }
        }

        /**
         * Submitting create-event starts the draft's stream.
         */
        fun start() = apply { controller.submit(SirenAction("create-event", draftUrl, "POST")) }
        /**
         * Fails the test if the controller has left the Discovering state.
         */
        val discovering get() = controller.state as EventScreenState.Discovering
    }

    @Test
    fun replaysAreSkippedAndAnEndedStreamReconnectsFromTheLastId() {
        val api = FakeApi(
            listOf(EventStreamMessage(1, "progress", draft("analyzing", 1))),
            // A replay of id 1 is not applied, so this stream also ends without a result.
            listOf(EventStreamMessage(1, "recovery", draft("needs-input", 1))),
            listOf(EventStreamMessage(2, "ready", draft("ready", 2))),
            reloads = mutableListOf(),
        ).start()
        assertEquals(listOf(null, "1", "1"), api.cursors)
        assertEquals(listOf(1_000L, 2_000L), api.delays)
        assertTrue(api.discovering.recovery!!.hasClass("ready"))
        assertEquals(false, api.discovering.reconnecting)
    }

    @Test
    fun aBadPayloadFailsTheAttemptAndFourFailuresReloadThenRetryStreamsAgain() {
        val api = FakeApi(
            listOf(EventStreamMessage(1, "progress", "{not json")), emptyList(), emptyList(), emptyList(),
            listOf(EventStreamMessage(3, "recovery", draft("needs-input", 3))),
            reloads = mutableListOf(draft("analyzing", 2), draft("analyzing", 2)),
        ).start()
        assertEquals(listOf<String?>(null, null, null, null), api.cursors)
        assertEquals(listOf(1_000L, 2_000L, 4_000L), api.delays)
        // The draft reloaded still analyzing waits for Retry, which streams it again.
        assertEquals(true, api.discovering.reconnecting)
        // Retry reloads the second queued draft and streams the last list. That applies id 3 and
        // brings in the needs-input draft.
        api.controller.refresh()
        assertEquals(3L, api.controller.lastEventId)
        assertTrue(api.discovering.recovery!!.hasClass("needs-input"))
    }

    @Test
    fun aFailedReloadKeepsRetryShownAndRetryReloadsTheDraft() {
        // With no streams queued, every attempt fails and the first reload fails too, so Retry
        // stays shown. Retry then reloads the ready draft.
        val api = FakeApi(reloads = mutableListOf(null, draft("ready", 4))).start()
        assertEquals(true, api.discovering.reconnecting)
        api.controller.refresh()
        assertTrue(api.discovering.recovery!!.hasClass("ready"))
    }

    @Test
    fun eachLiveStreamIsTrackedStartsWithoutAnotherLinksCursorAndGivesWayToADraft() {
        val api = FakeApi(
            listOf(EventStreamMessage(1, "ready", screen("a"))),
            listOf(EventStreamMessage(5, "siren-replace", screen("a"))),
            emptyList(), emptyList(), emptyList(),
            reloads = mutableListOf(screen("b")),
        ).start()
        // The ready screen's live stream is the one that opening b stops; b's starts without a's cursor.
        api.controller.open(SirenLink(listOf("item"), "$liveUrl/b"))
        // The draft's stream ends with ready screen a, whose live stream opens. Opening b cancels
        // a's stream, and b streams without a's cursor. Only one stream stays open.
        assertEquals(listOf(null, null, null) to 1, api.cursors to api.open)
        // Paused and resumed at once: the old stream's end leaves the new one tracked, so a pause stops it.
        CoroutineScope(Dispatchers.Unconfined).launch { api.controller.pauseUpdates(); api.controller.resumeUpdates() }
        assertEquals(1, api.open)
        api.controller.pauseUpdates()
        assertEquals(0, api.open)
        // An analyzing draft streams even while the screen before still streams, and stops that stream.
        api.controller.resumeUpdates()
        // With no stream left queued, the draft's stream fails at once. The live stream opened by
        // the resume has still been stopped, so none remain open.
        api.controller.submit(SirenAction("create-event", draftUrl, "POST"))
        assertEquals("$draftUrl/updates" to 0, api.links.last() to api.open)
    }
}
