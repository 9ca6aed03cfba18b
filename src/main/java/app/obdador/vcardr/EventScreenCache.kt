/*
 * Keeps at most one event screen Siren entity in a JSON file and prunes it by time when reading it
 * back. The Context constructor stores the file in the no-backup directory. save wraps retrievedAt
 * with the entity after removing invitation entities, actions and links, and writes through a
 * temporary file and a rename. load deletes the file when it is too large, unreadable or its event
 * has ended, and strips members and expired profiles from the result. The injected Clock supplies
 * "now" for every expiry check.
 */
package app.obdador.vcardr

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URI
import java.time.Clock
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

class EventScreenCache(
    private val directory: File,
    private val clock: Clock = Clock.systemUTC()
) : EventScreenCacheStore {
    private val file = File(directory, "event-screen-cache-v2.json")

    constructor(context: Context) : this(context.noBackupFilesDir)

    @Throws(IOException::class, JSONException::class)
    override fun save(entity: SirenEntity, retrievedAt: Instant) {
        // Device-link screens are never stored, and saving one also wipes any earlier cached
        // screen.
        if (entity.hasClass("device-link") || entity.hasClass("device-link-approval")) {
            clear()
            return
        }
        val wrapper = JSONObject().apply {
            put("retrievedAt", retrievedAt.toString())
            put("entity", EventSiren.toJson(redactInvitationCapabilities(entity)))
        }
        val text = wrapper.toString()
        // The size is measured in encoded UTF-8 bytes to match the file.length() check in load;
        // when it is too large, IllegalArgumentException is thrown before anything touches the
        // existing file.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Event cache is too large" }
        directory.mkdirs()
        // A failure during writeText affects only the .tmp sibling, so the previous cache file
        // stays as it was.
        val temporary = File(directory, "${file.name}.tmp")
        temporary.writeText(text)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("Cannot save Event cache")
        }
    }

    override fun load(): CachedEventScreen? = load(clock)

    /**
     * Any exception while reading or parsing, such as a missing retrievedAt or a malformed
     * instant, deletes the file so a corrupt cache is not read again. The bare return null
     * statements exit load directly from inside runCatching.
     */
    fun load(clock: Clock): CachedEventScreen? {
        return runCatching {
            if (!file.exists()) return null
            if (file.length() > MAX_BYTES) {
                file.delete()
                return null
            }
            val wrapper = JSONObject(file.readText())
            val retrievedAt = Instant.parse(wrapper.getString("retrievedAt"))
            val raw = EventSiren.entity(wrapper.getJSONObject("entity"))
            val now = clock.instant()
            // The ended check here applies only to a top-level entity classed both event and
            // screen. A summary whose endsAt equals now counts as ended, because isAfter is then
            // false.
            if (raw.hasClass("event") && raw.hasClass("screen")) {
                val summary = eventSummary(raw)
                if (summary != null && eventHasEnded(summary, now)) {
                    file.delete()
                    return null
                }
            }
            CachedEventScreen(sanitize(raw, now), retrievedAt)
        }.getOrElse {
            file.delete()
            null
        }
    }

    override fun clear() {
        file.delete()
    }

    // Drops members, ended event summaries and profiles whose consent has run out or whose event has ended.
    private fun sanitize(entity: SirenEntity, now: Instant): SirenEntity {
        // This is computed separately at every level, from that entity's own summary child, and
        // affects only profile children at the same level.
        val eventEnded = eventSummary(entity)?.let { eventHasEnded(it, now) } ?: false
        // Children are filtered before recursion, so the subtrees of removed children are never
        // visited.
        return entity.copy(entities = entity.entities
            .filterNot { it.hasClass("member") }
            .filterNot { part ->
                when {
                    part.hasClass("event") && part.hasClass("summary") && eventHasEnded(part, now) -> true
                    // A missing or unparsable consentUntil keeps the profile unless the event
                    // itself has ended.
                    part.hasClass("profile") -> eventEnded || part.stringProperty("consentUntil")?.let { value ->
                        runCatching { Instant.parse(value) }.getOrNull()?.let { !it.isAfter(now) } == true
                    } == true
                    else -> false
                }
            }
            .map { sanitize(it, now) })
    }

    private fun eventSummary(entity: SirenEntity): SirenEntity? =
        entity.entities.firstOrNull { it.hasClass("event") && it.hasClass("summary") }

    private fun eventHasEnded(summary: SirenEntity, now: Instant): Boolean {
        val status = summary.stringProperty("status")
        // A closed or expired status ends the event whatever endsAt says; otherwise a missing or
        // unparsable endsAt means the event has not ended.
        if (status == "closed" || status == "expired") return true
        val endsAt = summary.stringProperty("endsAt")?.let { value ->
            runCatching { Instant.parse(value) }.getOrNull()
        } ?: return false
        return !endsAt.isAfter(now)
    }

    private fun redactInvitationCapabilities(entity: SirenEntity): SirenEntity =
        entity.copy(
            entities = entity.entities
                .filterNot { it.hasClass("event-invitation") }
                .map { redactInvitationCapabilities(it) },
            actions = entity.actions.filterNot { invitationPath(it.href) },
            links = entity.links.filterNot { it.hasRel("invite") || invitationPath(it.href) }
        )

    // Resolves relative hrefs against a placeholder base so only the path is compared.
    private fun invitationPath(href: String): Boolean = runCatching {
        URI("https://vcardr.invalid").resolve(href).path.startsWith("/invite/")
    }.getOrDefault(false)

    companion object {
        // This limit of 1,048,576 bytes applies to both the text written by save and the file
        // length checked by load.
        const val MAX_BYTES = 1_048_576
    }
}
