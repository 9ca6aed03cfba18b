/*
 * Runs an event directory client in which every public action goes through command. command marks
 * the controller busy, launches the work on the main dispatcher, sends server calls through call
 * on the IO dispatcher, and publishes the resulting EventState. Compose-observable fields hold the
 * events, the directory profiles, the selection, the invite URL and the members. persist copies
 * them into the cache store one event entry at a time, together with the per-event memberIds and
 * publicationConsentEnds maps. The constructor restores active cached events before any network
 * call, and recoverEvents then prunes events against server time and fetches a directory delta
 * through syncDirectory.
 */
package app.obdador.vcardr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Dispatchers can be injected; by default network calls run on IO and state updates on main,
 * without a dispatch when already there.
 */
class EventController(
    private val api: EventApi,
    private val cache: EventCacheStore,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /**
     * Stays Idle unless restoreCache finds an active cached event; command sets it to Loading and
     * then to the block's result.
     */
    var state by mutableStateOf<EventState>(EventState.Idle)
        internal set
    var events by mutableStateOf<List<EventSummary>>(emptyList())
        private set
    var profiles by mutableStateOf<List<DirectoryProfile>>(emptyList())
        private set
    var selectedEventId by mutableStateOf<String?>(null)
        private set
    var inviteUrl by mutableStateOf<String?>(null)
        private set
    var members by mutableStateOf<List<EventMember>>(emptyList())
        private set
    /**
     * While true, command drops any new action silently instead of queueing it.
     */
    var isBusy by mutableStateOf(false)
        internal set
    /**
     * Keyed by event id; persist writes the value into each cache entry, so an event missing here
     * is cached with a null memberId.
     */
    private var memberIds = mutableMapOf<String, String?>()
    /**
     * End of consent for the device's own publication per event, which needsRenewal compares with
     * the event's end.
     */
    private var publicationConsentEnds = mutableMapOf<String, Instant>()

    /**
     * Runs in the constructor, so cached events and profiles are visible before the first sync.
     */
    init { restoreCache() }

    fun handleInvitation(link: EventInviteLink) = command({
        val payload = JSONObject().put("inviteToken", link.token)
        // Resolving an invite is the only call made unsigned; every other call uses the default
        // signed = true.
        val (serverTime, data) = call("invite.resolve", payload, signed = false)
        // An ended or closed event throws EVENT_UNAVAILABLE, which the default onFailure turns
        // into Error("EVENT_UNAVAILABLE").
        val event = EventJson.eventSummary(data.getJSONObject("event")).also { enforceServerTime(it, serverTime) }
        EventState.Invite(EventInvitePreview(link, event))
    })

    /**
     * Keeps only events that end after server time and are not closed, sorted by end. It prunes
     * both maps and the cache to those ids, then keeps the previous selection if it is still
     * active, else picks the earliest-ending event. Failures go to directoryFailure rather than
     * the generic Error state.
     */
    fun recoverEvents() = command(onFailure = ::directoryFailure, block = {
        val (serverTime, data) = call("device.events", JSONObject())
        val summaries = data.requiredArray("events").mapObjects(EventJson::eventSummary)
            .filter { it.endsAt.isAfter(serverTime) && it.status != EventStatus.CLOSED }
            .sortedBy { it.endsAt }
        events = summaries
        val activeIds = summaries.mapTo(mutableSetOf()) { it.id }
        memberIds.keys.retainAll(activeIds)
        publicationConsentEnds.keys.retainAll(activeIds)
        cache.save(cache.load(clock).filter { it.event.id in activeIds })

        selectedEventId = selectedEventId?.takeIf(activeIds::contains) ?: summaries.firstOrNull()?.id
        val event = selected() ?: run {
            // With no active event left, the directory is cleared and the command ends Idle
            // without a directory sync.
            profiles = emptyList()
            return@command EventState.Idle
        }
        syncDirectory(event)
    })

    fun createEvent(draft: EventDraft) = command({
        val payload = JSONObject()
            .put("companyName", draft.companyName)
            .put("eventName", draft.eventName)
            .put("timezone", draft.timezone)
            .put("startsAt", draft.startsAt.toString())
            .put("endsAt", draft.endsAt.toString())
        // The server time is discarded here, so the created event is not checked with
        // enforceServerTime.
        val data = call("event.create", payload).second
        val event = EventJson.eventSummary(data.getJSONObject("event"))
        memberIds[event.id] = data.requiredString("memberId")
        inviteUrl = data.requiredString("inviteUrl")
        upsertEvent(event)
        selectedEventId = event.id
        profiles = emptyList()
        // Revision 0 keeps a cached directory revision; a new event has none, so it stores 0 and
        // the next sync asks for everything.
        persist(event, emptyList(), 0)
        EventState.Active(event)
    })

    fun joinPreviewedEvent() {
        // Does nothing unless an invite preview is showing; isBusy and state stay untouched.
        val preview = (state as? EventState.Invite)?.preview ?: return
        command({
            val (serverTime, data) = call("event.join", JSONObject().put("inviteToken", preview.link.token))
            val event = EventJson.eventSummary(data.getJSONObject("event")).also { enforceServerTime(it, serverTime) }
            memberIds[event.id] = data.requiredString("memberId")
            upsertEvent(event)
            selectedEventId = event.id
            profiles = emptyList()
            persist(event, emptyList(), 0)
            EventState.Active(event)
        })
    }

    /**
     * Local switch with no network call: profiles come from the cache, while members and inviteUrl
     * are cleared because they belonged to the previous event.
     */
    fun selectEvent(id: String) {
        val event = events.firstOrNull { it.id == id } ?: return
        selectedEventId = id
        profiles = ordered(cache.load(clock).firstOrNull { it.event.id == id }?.profiles ?: emptyList())
        members = emptyList()
        inviteUrl = null
        state = EventState.Active(event)
    }

    fun publish(draft: EventProfileDraft) = command({
        val event = selected() ?: return@command EventState.Idle
        // A mismatch throws inside the block; command catches it and, via errorCode, reports the
        // exception message as the error code.
        require(draft.eventId == event.id)
        val payload = JSONObject()
            .put("eventId", draft.eventId)
            .put("displayName", draft.displayName)
            .put("selectedVcard", draft.selectedVcard)
            .put("photoJpegBase64", draft.photoJpeg?.let { Base64.getEncoder().encodeToString(it) })
            .put("publicKeyArmor", draft.publicKeyArmor)
            .put("openpgpFingerprint", draft.openpgpFingerprint)
            .put("consentFrom", draft.consentFrom.toString())
            .put("consentUntil", draft.consentUntil.toString())
        val data = call("publication.put", payload).second
        val profile = EventJson.directoryProfile(data.getJSONObject("profile"))
        // Drops any earlier profile with the same memberId, so the returned profile replaces it,
        // then re-sorts.
        profiles = ordered(profiles.filterNot { it.memberId == profile.memberId } + profile)
        publicationConsentEnds[event.id] = profile.consentUntil
        // The event's revision is not the directory's: the cached one stays, so the next sync still
        // brings what other members changed since.
        persist(event, profiles, 0)
        EventState.Active(event)
    })

    fun revokeOwnPublication() = command({
        val event = selected() ?: return@command EventState.Idle
        call("publication.revoke", JSONObject().put("eventId", event.id))
        profiles = profiles.filterNot(DirectoryProfile::isMine)
        publicationConsentEnds.remove(event.id)
        persist(event, profiles, 0)
        EventState.Active(event)
    })

    fun leaveEvent() = command({
        val event = selected() ?: return@command EventState.Idle
        call("event.leave", JSONObject().put("eventId", event.id))
        removeSelected()
        EventState.Idle
    })

    fun sync() = recoverEvents()

    /**
     * True only when a consent end is known and falls strictly before the event's end, e.g.
     * consent ending 18:00 for an event ending 20:00; with no entry it is false.
     */
    fun needsRenewal(event: EventSummary): Boolean = publicationConsentEnds[event.id]?.isBefore(event.endsAt) == true

    fun rotateInvite(onReady: ((String) -> Unit)? = null) = command({
        val event = selected() ?: return@command EventState.Idle
        val data = call("event.invite.rotate", JSONObject().put("eventId", event.id)).second
        inviteUrl = data.requiredString("inviteUrl")
        // The callback receives the new URL before the cache is written.
        onReady?.invoke(inviteUrl!!)
        persist(event, profiles, 0)
        EventState.Active(event)
    })

    fun revokeInvite() = command({
        val event = selected() ?: return@command EventState.Idle
        call("event.invite.revoke", JSONObject().put("eventId", event.id))
        inviteUrl = null
        persist(event, profiles, 0)
        EventState.Active(event)
    })

    fun loadMembers() = command({
        val event = selected() ?: return@command EventState.Idle
        val data = call("event.members", JSONObject().put("eventId", event.id)).second
        members = data.requiredArray("members").mapObjects(EventJson::eventMember)
        EventState.Active(event)
    })

    /**
     * The invite URL is replaced only when the response carries one; otherwise the current
     * inviteUrl stays.
     */
    fun removeMember(memberId: String, rotateInvite: Boolean = true) = command({
        val event = selected() ?: return@command EventState.Idle
        val payload = JSONObject()
            .put("eventId", event.id)
            .put("memberId", memberId)
            .put("rotateInvite", rotateInvite)
        val data = call("event.member.remove", payload).second
        members = members.filterNot { it.memberId == memberId }
        profiles = profiles.filterNot { it.memberId == memberId }
        data.nullableString("inviteUrl")?.let { inviteUrl = it }
        persist(event, profiles, 0)
        EventState.Active(event)
    })

    fun updateWindow(startsAt: Instant, endsAt: Instant) = command({
        val event = selected() ?: return@command EventState.Idle
        val payload = JSONObject()
            .put("eventId", event.id)
            .put("startsAt", startsAt.toString())
            .put("endsAt", endsAt.toString())
        val data = call("event.window.update", payload).second
        val updated = EventJson.eventSummary(data.getJSONObject("event"))
        upsertEvent(updated)
        // Keeps the cached directory revision: the window's revision says nothing of the directory.
        persist(updated, profiles, 0)
        EventState.Active(updated)
    })

    fun closeEvent() = command({
        val event = selected() ?: return@command EventState.Idle
        call("event.close", JSONObject().put("eventId", event.id))
        removeSelected()
        EventState.Expired
    })

    private suspend fun syncDirectory(event: EventSummary): EventState {
        val existing = cached(event.id)
        val (serverTime, data) = call(
            "directory.sync",
            JSONObject()
                .put("eventId", event.id)
                .put("sinceRevision", existing?.directoryRevision ?: 0L),
        )
        // Checked after the call; a throw here reaches directoryFailure, which removes the
        // selected event and yields Expired.
        enforceServerTime(event, serverTime)
        val snapshot = EventJson.directorySnapshot(data)
        // A complete snapshot replaces the directory. Otherwise profiles removed or re-sent are
        // dropped from this event's cached directory and the upserted ones appended, so each
        // member appears once.
        val merged = (if (snapshot.complete) snapshot.upserted
        else {
            val removed = snapshot.removedMemberIds.toSet()
            val updated = snapshot.upserted.mapTo(mutableSetOf(), DirectoryProfile::memberId)
            // Example: cached A, B, C with removed [B] and upserted [C', D] gives A, C', D. After
            // the merge, profiles whose consent ends at or before server time are dropped.
            existing?.profiles.orEmpty().filterNot { it.memberId in removed || it.memberId in updated } + snapshot.upserted
        }).filter { it.consentUntil.isAfter(serverTime) }
        profiles = ordered(merged)
        // The consent end changes only when the device's own profile is among the upserts; a delta
        // that removes it leaves the old entry.
        snapshot.upserted.firstOrNull(DirectoryProfile::isMine)?.let {
            publicationConsentEnds[event.id] = it.consentUntil
        }
        // The snapshot's revision becomes the next sinceRevision; if it is 0, the cached revision
        // is kept.
        persist(event, profiles, snapshot.revision)
        return EventState.Active(event)
    }

    private fun command(
        block: suspend () -> EventState,
        onFailure: (Throwable) -> EventState = { EventState.Error(errorCode(it)) },
    ) {
        // Guarded check: this and the flag update run on the caller's thread, before anything is
        // launched.
        if (isBusy) return
        isBusy = true
        state = EventState.Loading
        scope.launch(mainDispatcher) {
            // Cancellation is rethrown, so state stays Loading instead of turning into an error;
            // finally clears isBusy on every path.
            state = try { block() } catch (error: CancellationException) { throw error } catch (error: Throwable) { onFailure(error) } finally { isBusy = false }
        }
    }

    internal suspend fun call(
        action: String,
        payload: JSONObject,
        signed: Boolean = true,
    ): Pair<Instant, JSONObject> = withContext(ioDispatcher) {
        api.call(action, payload, signed = signed)
    }

    /**
     * Losing membership or the event removes the selected event and maps to Removed or Expired.
     * Any other failure keeps the selected event active with a connectivity warning, or gives
     * Error when nothing is selected.
     */
    internal fun directoryFailure(error: Throwable): EventState = when (val code = (error as? EventServiceException)?.code) {
        "MEMBERSHIP_INACTIVE", "EVENT_UNAVAILABLE" -> {
            removeSelected()
            if (code == "MEMBERSHIP_INACTIVE") EventState.Removed else EventState.Expired
        }
        else -> selected()?.let { EventState.Active(it, connectivityWarning = true) }
            ?: EventState.Error(errorCode(error))
    }

    /**
     * Example: an EventServiceException uses its code, another error uses its message, and an
     * error without a message becomes NETWORK_UNAVAILABLE.
     */
    private fun errorCode(error: Throwable): String = (error as? EventServiceException)?.code
        ?: error.message ?: "NETWORK_UNAVAILABLE"

    internal fun selected(): EventSummary? = selectedEventId?.let { id -> events.firstOrNull { it.id == id } }
    internal fun cached(id: String): CachedEvent? = cache.load(clock).firstOrNull { it.event.id == id }

    private fun enforceServerTime(event: EventSummary, serverTime: Instant) {
        // Rejects events that have ended or closed according to the server's time.
        if (!event.endsAt.isAfter(serverTime) || event.status == EventStatus.CLOSED) {
            throw EventServiceException("EVENT_UNAVAILABLE")
        }
    }

    /**
     * Profiles marked isMine come first, then all profiles sort by displayName ascending.
     */
    private fun ordered(unordered: List<DirectoryProfile>) = unordered.sortedWith(
        compareByDescending<DirectoryProfile> { it.isMine }.thenBy { it.displayName },
    )

    /**
     * Uses the device clock rather than server time, so events that already ended on the server
     * can show until recoverEvents prunes them.
     */
    private fun restoreCache() {
        val cached = cache.load(clock)
        val now = clock.instant()
        val active = cached.filter { it.event.endsAt.isAfter(now) && it.event.status != EventStatus.CLOSED }
        events = active.map(CachedEvent::event)
        memberIds = active.associate { it.event.id to it.memberId }.toMutableMap()
        // Consent ends are restored from every cached entry, including inactive ones.
        publicationConsentEnds = cached.mapNotNull { entry ->
            entry.ownPublicationConsentUntil?.let { entry.event.id to it }
        }.toMap().toMutableMap()
        // The first active entry in cache order is selected, not the earliest-ending one; the
        // connectivity warning stays until a command replaces state.
        active.firstOrNull()?.let {
            selectedEventId = it.event.id
            profiles = ordered(it.profiles)
            state = EventState.Active(it.event, connectivityWarning = true)
        }
    }

    /**
     * Example: with revision 0 and a cached revision of 42, 42 is stored; with revision 57, 57 is
     * stored.
     */
    internal fun persist(event: EventSummary, profiles: List<DirectoryProfile>, revision: Long) {
        // A zero revision keeps the cached directory revision.
        val effectiveRevision = if (revision == 0L) cached(event.id)?.directoryRevision ?: 0L else revision
        // Loads the cache, drops this event's entry and appends the new one, so each event has at
        // most one entry.
        val remaining = cache.load(clock).filterNot { it.event.id == event.id }
        cache.save(
            remaining + CachedEvent(
                event = event,
                memberId = memberIds[event.id],
                directoryRevision = effectiveRevision,
                profiles = profiles,
                ownPublicationConsentUntil = publicationConsentEnds[event.id],
            ),
        )
    }

    internal fun upsertEvent(event: EventSummary) {
        // Replaces any entry with the same id and keeps the list sorted by end time.
        events = (events.filterNot { it.id == event.id } + event).sortedBy { it.endsAt }
    }

    private fun removeSelected() {
        // Without a selection nothing is cleared.
        val id = selectedEventId ?: return
        cache.clear(id)
        events = events.filterNot { it.id == id }
        memberIds.remove(id)
        publicationConsentEnds.remove(id)
        profiles = emptyList()
        members = emptyList()
        inviteUrl = null
        selectedEventId = null
    }
}
