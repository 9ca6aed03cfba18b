/*
 * Drives EventController as a caller does, under Robolectric, against the local EventsServer, with
 * EventsDevice objects acting as other phones in the same event. Each controller is built fresh
 * over the same application's EventCache, so a later controller starts from what an earlier one
 * saved. That is how cache restoration is tested. The await helper fires a job and then polls
 * isBusy while idling the main looper, because results land there. Helpers create events, parse
 * invite tokens from invite URLs and read the directory's display names.
 */
package app.obdador.vcardr

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.EventState.Active
import app.obdador.vcardr.stubs.StandIns
import app.obdador.vcardr.stubs.events.EventsDevice
import app.obdador.vcardr.stubs.events.EventsServer
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// EventController's jobs, run as a caller runs them, against the events server stand-in (EventsServer), with
// EventsDevice as the other phones in the event.
@RunWith(RobolectricTestRunner::class)
class EventControllerTest {
    /**
     * StandIns.install runs as soon as the application is fetched, before the server or any
     * controller is built.
     */
    private val app: Application = ApplicationProvider.getApplicationContext<Application>().also { StandIns.install(it) }
    /**
     * Each test class instance starts and resets the server, so server state from earlier tests is
     * not seen.
     */
    private val server = EventsServer.start().apply { reset() }
    private val other = EventsDevice()
    /**
     * Seconds in a day, used for every event window.
     */
    private val day = 86_400L
    /**
     * A minimal CRLF vCard that the other devices publish.
     */
    private val vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nEND:VCARD\r\n"

    /**
     * Every client signs with the Android keystore signer, so all controllers in a test act as the
     * same device.
     */
    private fun api() = EventApiClient(AndroidKeystoreEventSigner(), EventsServer.BASE_URL)
    private fun controller(api: EventApi = api()) =
        EventController(api, EventCache(app), Clock.systemUTC(), CoroutineScope(SupervisorJob()))

    /** Runs a job on the main looper until the controller is free again; returns the state it ends in. */
    private fun EventController.await(job: EventController.() -> Unit): EventState {
        job()
        // Waits at most 1500 × 10 ms = 15 s. It checks isBusy before sleeping, so a job that ends
        // at once returns without delay.
        repeat(1500) {
            if (!isBusy) return state
            Thread.sleep(10)
            // Idling the main looper lets posted state changes run; without it isBusy might never
            // clear.
            shadowOf(Looper.getMainLooper()).idle()
        }
        error("Still busy")
    }

    /**
     * The event started a day ago and ends after `days` days. The cast fails the test if creation
     * does not end Active.
     */
    private fun EventController.create(name: String = "Expo", days: Long = 2) = Instant.now().let {
        (await { createEvent(EventDraft("Acme", name, "Europe/Paris", it.minusSeconds(day), it.plusSeconds(days * day))) } as Active).event
    }

    /**
     * Parsed against host 127.0.0.1. The !! calls fail the test on a missing URL or a rejected
     * link.
     */
    private fun token(url: String?) = EventInviteLink.parse(url!!, "127.0.0.1")!!.token
    private fun names(c: EventController) = c.profiles.map { it.displayName }

    /** Another device creates an event; gives its id and invite token. */
    private fun otherCreates(): Pair<String, String> = Instant.now().let {
        // The other device's event runs in UTC from now for one day.
        val payload = JSONObject().put("companyName", "Acme").put("eventName", "Fair").put("timezone", "UTC")
            .put("startsAt", it.toString()).put("endsAt", it.plusSeconds(day).toString())
        // The call's second value is the data object, from which the event id and invite token are
        // taken.
        other.api.call("event.create", payload).second.run { getJSONObject("event").getString("id") to token(getString("inviteUrl")) }
    }

    @Test
    fun previewsAnInvitationAndJoinsIt() {
        val (id, invite) = otherCreates()
        val c = controller()
        // handleInvitation only previews: the state is Invite, and nothing has been joined yet.
        assertEquals("Fair", (c.await { handleInvitation(EventInviteLink(invite)) } as EventState.Invite).preview.event.eventName)
        // Joining switches to Active on the one event now listed, and selects it.
        assertEquals(c.await { joinPreviewedEvent() }, Active(c.events.single()))
        assertEquals(id, c.selectedEventId)
        // Two members: the other device, which created the event, and this one.
        assertEquals(2, server.state.events.getValue(id).members.size)
        // A token the server never issued ends in Error with the server's code.
        assertEquals(EventState.Error("INVITE_INVALID"), c.await { handleInvitation(EventInviteLink("A".repeat(43))) })
    }

    @Test
    fun createsOneEventAtATime() {
        val c = controller()
        // The second create, made while the first is still running, is ignored. The state is
        // already Loading, and only "Expo" reaches the server.
        c.createEvent(EventDraft("Acme", "Expo", "UTC", Instant.now(), Instant.now().plusSeconds(day)))
        c.createEvent(EventDraft("Acme", "Fair", "UTC", Instant.now(), Instant.now().plusSeconds(day)))
        assertEquals(EventState.Loading, c.state)
        // An empty job just waits for the running create to finish.
        val event = (c.await {} as Active).event
        assertEquals(listOf("Expo"), server.state.events.values.map { it.eventName })
        assertTrue(event.isCreator)
        // The invite URL the controller exposes carries the server's current token.
        assertEquals(server.state.events.getValue(event.id).inviteToken, token(c.inviteUrl))
    }

    @Test
    fun restoresTheCacheAndWarnsWhenTheServerIsUnreachable() {
        // Port 1 on localhost is unreachable.
        val offline = EventApiClient(AndroidKeystoreEventSigner(), "https://127.0.0.1:1/events")
        // With nothing cached, a failed sync ends in Error.
        assertTrue(controller(offline).await { sync() } is EventState.Error)
        val event = controller().create()
        val restored = controller(offline)
        // A new controller is already Active from the cache at construction, before any sync, and
        // warns about connectivity. A failing sync keeps that state.
        assertEquals(Active(event, connectivityWarning = true) to listOf(event), restored.state to restored.events)
        assertEquals(Active(event, connectivityWarning = true), restored.await { sync() })
    }

    @Test
    fun syncsTheDirectoryCompletelyThenByChanges() {
        val c = controller()
        val event = c.create()
        val (second, third) = EventsDevice() to EventsDevice()
        // Three other devices join; two of them publish before the first sync.
        listOf(other, second, third).forEach { it.join(token(c.inviteUrl)) }
        other.publish(event.id, "Zoe", vcard)
        second.publish(event.id, "Bea", vcard)
        assertEquals(c.await { sync() }, Active(c.events.single()))
        // Bea is listed before Zoe, although Zoe published first.
        assertEquals(listOf("Bea", "Zoe"), names(c))
        other.api.call("publication.revoke", JSONObject().put("eventId", event.id))
        third.publish(event.id, "Cy", vcard)
        // The second round must pick up both a revocation and a new publication.
        c.await { recoverEvents() }
        assertEquals(listOf("Bea", "Cy"), names(c))
        // A fresh controller restores the same directory from the cache.
        assertEquals(listOf("Bea", "Cy"), names(controller()))
    }

    @Test
    fun selectsAndClosesEventsKeepingTheOtherDirectory() {
        val c = controller()
        val soon = c.create("Soon", days = 1)
        other.join(token(c.inviteUrl))
        other.publish(soon.id, "Ann", vcard)
        c.await { sync() }
        val later = c.create("Later", days = 3)
        assertEquals(listOf("Soon", "Later"), c.events.map { it.eventName })
        // selectEvent switches synchronously, and shows Soon's directory without a sync.
        c.selectEvent(soon.id)
        assertEquals(soon.id to listOf("Ann"), (c.state as Active).event.id to names(c))
        c.selectEvent(later.id)
        // Closing the selected event ends in Expired and marks it closed on the server.
        assertEquals(EventState.Expired, c.await { closeEvent() })
        assertTrue(server.state.events.getValue(later.id).closed)
        // The next sync falls back to the remaining event, keeping its directory.
        assertEquals(soon.id, (c.await { sync() } as Active).event.id)
        assertEquals(listOf("Ann"), names(c))
    }

    @Test
    fun publishesAndRevokesMyProfile() {
        val c = controller()
        val event = c.create()
        other.join(token(c.inviteUrl))
        other.publish(event.id, "Zed", vcard)
        c.await { sync() }
        val now = Instant.now()
        // Consent lasts one hour while the event ends in two days. That makes it short, so renewal
        // is needed.
        c.await { publish(EventProfileDraft(event.id, "Ann", vcard, consentFrom = now, consentUntil = now.plusSeconds(3600))) }
        // My own profile joins the directory flagged as mine.
        assertEquals(listOf("Ann" to true, "Zed" to false), c.profiles.map { it.displayName to it.isMine })
        assertTrue(c.needsRenewal(event))
        // Revoking removes my profile both locally and on the server, and clears the renewal need.
        c.await { revokeOwnPublication() }
        assertEquals(listOf("Zed"), names(c))
        assertFalse(c.needsRenewal(event))
        assertEquals(1, server.state.events.getValue(event.id).members.count { it.profile != null })
    }

    @Test
    fun leavesAJoinedEventButNotItsOwn() {
        val (id, invite) = otherCreates()
        val c = controller()
        c.await { handleInvitation(EventInviteLink(invite)) }
        c.await { joinPreviewedEvent() }
        // Leaving a joined event returns to Idle and empties both the event list and the cache.
        // The server then has only the creator active.
        assertEquals(EventState.Idle, c.await { leaveEvent() })
        assertEquals(emptyList<EventSummary>() to emptyList<CachedEvent>(), c.events to EventCache(app).load())
        assertEquals(1, server.state.events.getValue(id).members.count { it.active })
        c.create()
        // The creator of an event cannot leave it.
        assertEquals(EventState.Error("CREATOR_CANNOT_LEAVE"), c.await { leaveEvent() })
    }

    @Test
    fun rotatesAndRevokesTheInvite() {
        val c = controller()
        c.create()
        val first = c.inviteUrl!!
        var ready: String? = null
        // The callback receives the same URL that inviteUrl now holds.
        c.await { rotateInvite { ready = it } }
        assertEquals(c.inviteUrl, ready)
        fun resolves(url: String) =
            runCatching { other.api.call("invite.resolve", JSONObject().put("inviteToken", token(url)), signed = false) }.isSuccess
        // Rotating stops the old token resolving, and the new one resolves.
        assertEquals(false to true, resolves(first) to resolves(ready!!))
        // Revoking clears the invite URL, and the last token stops resolving.
        c.await { revokeInvite() }
        assertNull(c.inviteUrl)
        assertFalse(resolves(ready!!))
    }

    @Test
    fun listsAndRemovesMembers() {
        val c = controller()
        val event = c.create()
        val invite = c.inviteUrl
        other.join(token(invite))
        other.publish(event.id, "Ann", vcard)
        c.await { sync() }
        c.await { loadMembers() }
        // The guest is the only member that is not the creator, and has a publication.
        val guest = c.members.single { !it.isCreator }
        assertTrue(guest.hasPublication)
        // Removing the guest drops their card from the directory and rotates the invite. The
        // server marks them inactive.
        c.await { removeMember(guest.memberId) }
        assertEquals(listOf(true) to emptyList<String>(), c.members.map { it.isCreator } to names(c))
        assertNotEquals(invite, c.inviteUrl)
        assertFalse(server.state.events.getValue(event.id).members.single { it.id == guest.memberId }.active)
    }

    @Test
    fun movesTheWindowWithoutSkippingDirectoryChanges() {
        val c = controller()
        val event = c.create()
        other.join(token(c.inviteUrl))
        c.await { sync() }
        // Ann publishes after the last sync and before the window update. The sync after the
        // update still shows her, so applying the update's reply skips no change made in between.
        other.publish(event.id, "Ann", vcard)
        val ends = event.endsAt.plusSeconds(day)
        // The cached event and the returned event both carry the new end.
        val moved = (c.await { updateWindow(event.startsAt, ends) } as Active).event
        assertEquals(listOf(ends), c.events.map { it.endsAt })
        assertEquals(ends, moved.endsAt)
        c.await { sync() }
        assertEquals(listOf("Ann"), names(c))
    }

    @Test
    fun myCommandsBetweenSyncsSkipNoOtherMembersChange() {
        val c = controller()
        val event = c.create()
        val guest = EventsDevice()
        listOf(other, guest).forEach { it.join(token(c.inviteUrl)) }
        c.await { sync() }
        val now = Instant.now()
        // Every command that changes the event on the server. The last one removes the member who
        // joined last, the guest.
        val commands = listOf<EventController.() -> Unit>(
            { publish(EventProfileDraft(event.id, "Ann", vcard, consentFrom = now, consentUntil = now.plusSeconds(3600))) },
            { revokeOwnPublication() }, { rotateInvite() }, { revokeInvite() },
            { removeMember(server.state.events.getValue(event.id).members.last().id) },
        )
        // Before each command, the other device publishes a new name. The sync after the command
        // must still bring that name in. The assertion message lists the names found.
        commands.forEachIndexed { i, command ->
            other.publish(event.id, "Zed$i", vcard)
            c.await(command)
            c.await { sync() }
            assertTrue(names(c).toString(), "Zed$i" in names(c))
        }
    }

    @Test
    fun syncDropsAnEventIWasRemovedFromOrThatClosed() {
        // Replaced in each loop round; it runs right after each device.events reply.
        var between = {}
        val api = api()
        // Wraps the real client so the other device can act between fetching this device's event
        // list and syncing the directory.
        val c = controller(object : EventApi {
            // The other device acts between the device's event list and its directory sync.
            override fun call(action: String, payload: JSONObject, signed: Boolean) =
                api.call(action, payload, signed).also { if (action == "device.events") between() }
        })
        // Being removed ends in Removed, and a closed event ends in Expired. Both leave the cache
        // empty.
        for ((code, state) in listOf("event.member.remove" to EventState.Removed, "event.close" to EventState.Expired)) {
            val (id, invite) = otherCreates()
            c.await { handleInvitation(EventInviteLink(invite)) }
            c.await { joinPreviewedEvent() }
            // This device joined last, so it is the event's last member.
            val me = server.state.events.getValue(id).members.last().id
            between = { other.api.call(code, JSONObject().put("eventId", id).put("memberId", me)) }
            assertEquals(state, c.await { sync() })
            assertEquals(emptyList<CachedEvent>(), EventCache(app).load())
        }
    }
}
