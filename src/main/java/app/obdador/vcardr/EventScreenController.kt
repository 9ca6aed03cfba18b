/*
 * Drives one screen of Siren entities. Loads and submits run on the IO dispatcher, and their
 * results are accepted into Compose-observable state, with a back stack of earlier screens.
 * Accepted entities are shown projected, while the raw ones are kept in debugEntity for
 * inspection; entities that are neither drafts nor invitations are also cached. Drafts under
 * analysis enter a Discovering state fed by one event stream, and other entities with an
 * event-stream updates link get a live replacement stream. Both streams wait 1, 2 and 4 seconds
 * between failures before ending with one authoritative reload.
 */
package app.obdador.vcardr

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dispatchers, clock and retryDelay are constructor parameters, so callers can replace the real
 * IO, main thread, system time and coroutine delay.
 */
class EventScreenController internal constructor(
    private val api: EventScreenApi,
    internal val cache: EventScreenCacheStore,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.systemUTC(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val retryDelay: suspend (Long) -> Unit = { delay(it) },
) {
    var state: EventScreenState by mutableStateOf(EventScreenState.Idle)
        internal set
    // While true, command drops new loads and submits instead of queueing them; endSession resets
    // it to false.
    var isBusy by mutableStateOf(false)
        internal set

    // history holds the shown entities and debugHistory the matching raw ones; they are pushed,
    // cleared and popped together so the two stay the same length.
    private val history = mutableListOf<SirenEntity>()
    private val debugHistory = mutableListOf<SirenEntity>()
    var debugEntity: SirenEntity? by mutableStateOf(null)
        internal set
    // Numeric cursor for the discovery stream: it is sent when resuming, and stream ids at or
    // below it are skipped.
    var lastEventId: Long? = null
        private set
    private var updatesJob: Job? = null
    // String cursor for the live stream; it is only valid for the link held in liveCursorLink.
    private var liveLastEventId: String? = null
    // Set only while a live stream runs; a discovery stream leaves it null, which is how
    // resumeUpdates tells the two apart.
    private var activeUpdatesLink: SirenLink? = null
    private var liveCursorLink: SirenLink? = null
    // Bumped by endSession; command hands the value captured at launch to
    // EventScreenControllerCommand.
    internal var sessionGeneration: Long = 0
    private var discoveryProblem: EventProblem? = null

    // While discovering, a recovery entity takes precedence over the draft.
    val currentEntity: SirenEntity?
        get() = when (val current = state) {
            is EventScreenState.Ready -> current.entity
            is EventScreenState.Discovering -> current.recovery ?: current.draft
            else -> null
        }

    val problem: EventProblem?
        get() = when (val current = state) {
            is EventScreenState.Ready -> current.problem
            is EventScreenState.Failed -> current.problem
            EventScreenState.Idle,
            EventScreenState.Loading -> null
            is EventScreenState.Discovering -> discoveryProblem ?: current.recovery?.embeddedProblemOrNull()
        }

    // True after at least one Push navigation recorded a screen since the last Reset or session
    // end.
    val canGoBack: Boolean
        get() = history.isNotEmpty()

    fun startEventsSession() {
        beginSession()
    }

    fun startInvitationSession(href: String) {
        beginSession()
        load(href = href, signed = true, navigation = SirenNavigationDisposition.Replace)
    }

    // Clears every per-session field and cancels any stream; liveCursorLink is kept, but with
    // liveLastEventId cleared the next stream still starts without a cursor.
    fun endSession() {
        sessionGeneration += 1
        pauseUpdates()
        history.clear()
        debugHistory.clear()
        debugEntity = null
        discoveryProblem = null
        lastEventId = null
        liveLastEventId = null
        isBusy = false
        state = EventScreenState.Idle
    }

    // Reloads the shown entity through its self link; with nothing shown, for example while Idle,
    // it loads api.rootHref.
    fun refresh() {
        val href = currentEntity?.link("self")?.href ?: api.rootHref
        load(href = href, signed = true, navigation = SirenNavigationDisposition.Replace)
    }

    fun open(link: SirenLink) {
        load(href = link.href, signed = true, navigation = link.navigationDisposition())
    }

    // Reset empties both back stacks once the load succeeds, so back cannot return past the
    // collection.
    fun openCollection(link: SirenLink) {
        load(href = link.href, signed = true, navigation = SirenNavigationDisposition.Reset)
    }

    // Starts a fresh session, dropping the back stack and any running stream.
    fun previewInvitation(href: String) {
        startInvitationSession(href)
    }

    fun submit(
        action: SirenAction,
        overrides: Map<String, Any?> = emptyMap(),
    ) {
        command(action.navigationDisposition()) { api.submit(action, overrides) }
    }

    // The stream stops even when history is empty and false is returned; the restored entity is
    // shown without its problem, and updates only restart through resumeUpdates.
    fun back(): Boolean {
        pauseUpdates()
        val entity = history.removeLastOrNull() ?: return false
        debugEntity = debugHistory.removeLastOrNull() ?: entity
        state = EventScreenState.Ready(entity)
        return true
    }

    fun pauseUpdates() {
        updatesJob?.cancel()
        updatesJob = null
        activeUpdatesLink = null
    }

    // Restarts the stream that suits the current state: discovery for a draft, live updates for a
    // ready screen, and nothing otherwise.
    fun resumeUpdates() {
        when (val current = state) {
            is EventScreenState.Discovering -> {
                // A running discovery stream is kept; a live stream of the screen before stops.
                if (updatesJob?.isActive == true && activeUpdatesLink == null) return
                pauseUpdates()
                // A draft without an updates link gets no stream.
                val updates = current.draft.link("updates") ?: return
                updatesJob = scope.launch(ioDispatcher) {
                    try {
                        // Up to three retries with exponential backoff, then a final authoritative reload.
                        repeat(4) { failedAttempts ->
                            try {
                                // Each message is applied as it arrives; lastEventId is the
                                // cursor, so a retry resumes after the last applied event.
                                api.collectUpdates(updates, lastEventId?.toString()) { message ->
                                    applyStreamMessage(message)
                                }
                                // The stream ended normally; once a recovery entity has arrived,
                                // discovery waits on the user.
                                if ((state as? EventScreenState.Discovering)?.recovery != null) return@launch
                                // Still discovering without ready or recovery means the stream
                                // closed early, so it counts as a failed attempt.
                                if (state is EventScreenState.Discovering) {
                                    throw EventServiceException("NETWORK_UNAVAILABLE")
                                }
                                return@launch
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // Attempts 0, 1 and 2 wait 1000, 2000 and 4000 ms; the fourth
                                // failure goes to the reload instead.
                                if (failedAttempts < 3) {
                                    withContext(mainDispatcher) { markDiscoveringResumed() }
                                    retryDelay(1_000L shl failedAttempts)
                                } else {
                                    // Reload errors are swallowed. A null result, or a draft still
                                    // analyzing, leaves the draft reconnecting, waiting for Retry;
                                    // anything else is accepted. The job lets go of updatesJob first.
                                    val authoritative = current.draft.link("self")?.let { self -> runCatching { api.load(self.href, signed = true) }.getOrNull() }
                                    withContext(mainDispatcher) {
                                        updatesJob = null
                                        resumeDiscoveringOrAccept(authoritative)
                                    }
                                    return@launch
                                }
                            }
                        }
                    } finally {
                        // A job started meanwhile (the reload's, or a live stream) keeps its own.
                        if (updatesJob === coroutineContext[Job]) updatesJob = null
                    }
                }
                // Keeps a draft from falling through to the live stream below.
                return
            }
            is EventScreenState.Ready -> Unit
            else -> return
        }
        // The raw entity is preferred, so startLiveUpdates reads the raw updates link.
        val entity = debugEntity ?: (state as? EventScreenState.Ready)?.entity ?: return
        startLiveUpdates(entity)
    }

    private fun load(
        href: String,
        signed: Boolean,
        navigation: SirenNavigationDisposition,
    ) {
        command(navigation) { api.load(href, signed) }
    }

    // In Discovering this records the recovery or the draft, as currentEntity picks it.
    private fun rememberCurrentScreen() {
        val current = currentEntity ?: return
        history += current
        debugHistory += debugEntity ?: current
    }

    private fun beginSession() {
        endSession()
    }

    // The generation is read before isBusy is set. Loading is shown only when no entity is on
    // screen, so a reload keeps the current screen visible.
    private fun command(
        navigation: SirenNavigationDisposition = SirenNavigationDisposition.Replace,
        operation: () -> SirenEntity,
    ) {
        if (isBusy) return
        val generation = sessionGeneration
        isBusy = true
        if (currentEntity == null) state = EventScreenState.Loading

        scope.launch(ioDispatcher) { EventScreenControllerCommand(operation, this@EventScreenController, generation, navigation)() }
    }

    // rememberCurrentScreen reads currentEntity, so Push records whatever is shown at the moment
    // of this call.
    internal fun applySuccessfulNavigation(navigation: SirenNavigationDisposition) {
        when (navigation) {
            SirenNavigationDisposition.Push -> rememberCurrentScreen()
            SirenNavigationDisposition.Replace -> Unit
            SirenNavigationDisposition.Reset -> {
                history.clear()
                debugHistory.clear()
            }
        }
    }

    internal fun acceptEntity(entity: SirenEntity, problem: EventProblem? = null) {
        // The raw entity is kept even when projection fails below.
        debugEntity = entity
        val presented = entity.projected(SirenProvenance.LIVE) ?: run {
            state = EventScreenState.Failed(code = "INVALID_RESPONSE")
            return
        }
        // An analysis that needs input or is ready opens Discovering from its own revision
        // property, and no stream is started for it.
        if (presented.hasClass("event-draft") && presented.hasClass("event-analysis-progress") &&
            (presented.hasClass("needs-input") || presented.hasClass("ready"))
        ) {
            lastEventId = presented.longProperty("revision")
            discoveryProblem = problem
            state = EventScreenState.Discovering(presented, presented, presented, lastEventId)
            return
        }
        // An analyzing draft that has an updates link starts discovery with no cursor, so the
        // stream is read from its start.
        if (presented.hasClass("event-draft") && presented.hasClass("analyzing") && presented.link("updates") != null) {
            lastEventId = null
            discoveryProblem = null
            state = EventScreenState.Discovering(presented)
            resumeUpdates()
            return
        }
        // Other entities become Ready; cache failures are ignored, and the cache time is the
        // server time or else the clock.
        discoveryProblem = null
        state = EventScreenState.Ready(presented, problem = problem)
        if (!presented.hasClass("event-invitation") && !presented.hasClass("event-draft")) {
            runCatching { cache.save(entity, serverTime(entity) ?: clock.instant()) }
        }
        // The raw entity is passed, and drafts return early there.
        startLiveUpdates(entity)
    }

    internal suspend fun applyStreamMessage(message: EventStreamMessage) {
        // Missing, non-numeric or negative ids are ignored. Example: with lastEventId 5, id 5 is
        // dropped and id 6 is applied.
        val id = message.id?.toLongOrNull()?.takeIf { it >= 0 } ?: return
        // Events at or below the last applied id are replays.
        if (lastEventId?.let { id <= it } == true) return
        val entity = try {
            // The thrown error counts as a failed attempt in the discovery retry loop.
            EventSiren.parseEntity(message.data)
        } catch (_: Exception) {
            throw EventServiceException("INVALID_EVENT_STREAM")
        }
        withContext(mainDispatcher) {
            // Once the screen has left Discovering, late messages are dropped without moving the
            // cursor.
            val current = state as? EventScreenState.Discovering ?: return@withContext
            // The cursor moves even when projection then fails or the event name is none of the
            // three handled.
            lastEventId = id
            // Progress and recovery show projected like a loaded entity (acceptEntity projects a
            // ready one); the inspector keeps the raw one.
            val presented = if (message.event == "ready") entity else entity.projected(SirenProvenance.LIVE) ?: return@withContext
            when (message.event) {
                "progress" -> {
                    debugEntity = entity
                    state = current.copy(draft = presented, lastEventId = id, reconnecting = false)
                }
                "recovery" -> {
                    debugEntity = entity
                    state = current.copy(recovery = presented, lastEventId = id, reconnecting = false)
                }
                "ready" -> acceptEntity(entity)
            }
        }
    }

    // Only a non-draft entity whose updates link has type text/event-stream gets a stream.
    internal fun startLiveUpdates(entity: SirenEntity) {
        if (entity.hasClass("event-draft")) return
        val updates = entity.link("updates")
            ?.takeIf { it.type == "text/event-stream" }
            ?: return
        // The same link already streaming is left alone; any other stream, discovery included, is
        // cancelled.
        if (activeUpdatesLink == updates && updatesJob?.isActive == true) return
        updatesJob?.cancel()
        // A cursor belongs to its own stream: another link's stream starts without one.
        if (liveCursorLink != updates) liveLastEventId = null
        liveCursorLink = updates
        activeUpdatesLink = updates
        updatesJob = scope.launch(ioDispatcher) {
            try {
                // Unlike discovery, a stream that ends normally still counts as a failure and is
                // retried.
                repeat(4) { failedAttempts ->
                    try {
                        api.collectUpdates(updates, liveLastEventId) { message ->
                            applyLiveReplacement(message = message, streamLink = updates)
                        }
                        throw EventServiceException("NETWORK_UNAVAILABLE")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (failedAttempts < 3) {
                            retryDelay(1_000L shl failedAttempts)
                        } else {
                            // The self link is read on the main dispatcher; with no link or a
                            // failed reload the job ends and the state stays as it is.
                            val selfHref = withContext(mainDispatcher) { currentEntity?.link("self")?.href }
                            val authoritative = selfHref?.let { runCatching { api.load(it, signed = true) }.getOrNull() }
                            if (authoritative != null) {
                                withContext(mainDispatcher) { acceptEntity(authoritative) }
                            }
                            return@launch
                        }
                    }
                }
            } finally {
                // Clears the fields only while this job still owns them. A job started since, for
                // this link or another, keeps its own.
                if (updatesJob === coroutineContext[Job]) {
                    updatesJob = null
                    activeUpdatesLink = null
                }
            }
        }
    }

    // Applies a siren-replace event to the shown entity, or reloads it when the replacement cannot
    // be placed.
    internal suspend fun applyLiveReplacement(
        message: EventStreamMessage,
        streamLink: SirenLink,
    ) {
        if (message.event != "siren-replace") return
        val cursor = message.id ?: return
        // A repeated cursor is skipped, since that event is already applied.
        if (cursor == liveLastEventId) return
        val incoming = try {
            EventSiren.parseEntity(message.data)
        } catch (_: Exception) {
            throw EventServiceException("INVALID_EVENT_STREAM")
        }
        val fallbackHref = withContext(mainDispatcher) {
            // The raw entity is preferred so the replacement is matched against the server's
            // structure.
            val current = debugEntity ?: currentEntity ?: throw EventServiceException("INVALID_EVENT_STREAM")
            when (val result = current.replacingEntity(incoming)) {
                is SirenReplacementResult.Replaced -> {
                    val presented = result.entity.projected(SirenProvenance.LIVE)
                        ?: throw EventServiceException("INVALID_EVENT_STREAM")
                    // The cursor advances only after the replacement projected.
                    liveLastEventId = cursor
                    debugEntity = result.entity
                    state = EventScreenState.Ready(presented)
                    if (!presented.hasClass("event-invitation") && !presented.hasClass("event-draft")) {
                        runCatching { cache.save(result.entity, serverTime(result.entity) ?: clock.instant()) }
                    }
                    val nextLink = result.entity.link("updates")
                    if (nextLink != streamLink) {
                        // Launched as a separate coroutine because startLiveUpdates or
                        // pauseUpdates cancels this very stream job.
                        scope.launch(mainDispatcher) {
                            if (nextLink == null) pauseUpdates() else startLiveUpdates(result.entity)
                        }
                    }
                    null
                }
                // When the replacement target is missing or matches more than once, the self link
                // is reloaded instead.
                SirenReplacementResult.Missing,
                SirenReplacementResult.Ambiguous,
                -> current.link("self")?.href
            }
        } ?: return
        // A failed reload propagates into the live stream's retry loop.
        val authoritative = api.load(fallbackHref, signed = true)
        withContext(mainDispatcher) { acceptEntity(authoritative) }
    }

    private fun serverTime(entity: SirenEntity): Instant? {
        // A missing or unparsable serverTime gives null, so callers fall back to the clock.
        return entity.stringProperty("serverTime")?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
    }

    // Any exception other than EventServiceException is reported as NETWORK_UNAVAILABLE.
    internal fun errorCode(error: Exception): String {
        return when (error) {
            is EventServiceException -> error.code
            else -> "NETWORK_UNAVAILABLE"
        }
    }
}
