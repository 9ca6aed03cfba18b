/*
 * Stores cached events as a single JSON document of at most 1 MiB in the app's no-backup files
 * directory. Loading parses every entry, then prunes each one against the clock, so expired
 * consents and finished or closed events never reach callers. Saving serializes the whole list and
 * swaps it in through a temporary file. Clearing either deletes the file or rewrites it through a
 * load and save without the given event.
 */
package app.obdador.vcardr

import android.content.Context
import java.io.File
import java.time.Clock
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class EventCache(context: Context) : EventCacheStore {
    private val file = File(context.noBackupFilesDir, "event-cache-v1.json")

    override fun load(clock: Clock): List<CachedEvent> = runCatching {
        // The size check runs before reading, so an oversized file is never parsed and counts as
        // an empty cache.
        if (!file.exists() || file.length() > MAX_BYTES) return emptyList()
        val array = JSONObject(file.readText()).optJSONArray("events")
            ?: return emptyList()
        val raw =
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                CachedEvent(
                    event = EventJson.eventSummary(item.getJSONObject("event")),
                    memberId = item.nullableString("memberId"),
                    directoryRevision = item.requiredLong("directoryRevision"),
                    profiles =
                        item.requiredArray("profiles")
                            .mapObjects(EventJson::directoryProfile),
                    ownPublicationConsentUntil = item.nullableString(
                        "ownPublicationConsentUntil"
                    )?.let(Instant::parse),
                )
            }
        // Each event is pruned against the instant read from the clock when its turn comes.
        raw.mapNotNull { it.pruned(clock.instant()) }
    }.getOrDefault(emptyList())

    override fun save(events: List<CachedEvent>) {
        val root = JSONObject()
        val values = JSONArray()
        events.forEach { event ->
            values.put(JSONObject().apply {
                put("event", EventJson.eventSummaryJson(event.event))
                // A null value removes the key from the object, which is why load reads this as a
                // nullable string.
                put("memberId", event.memberId)
                put("directoryRevision", event.directoryRevision)
                put(
                    "profiles",
                    JSONArray().apply {
                        event.profiles.forEach {
                            put(EventJson.directoryProfileJson(it))
                        }
                    },
                )
                put(
                    "ownPublicationConsentUntil",
                    event.ownPublicationConsentUntil?.toString(),
                )
            })
        }
        root.put("events", values)
        val text = root.toString()
        // The limit counts encoded bytes, not characters, matching the file-length check in load;
        // failing it throws before anything is written, so the existing file stays.
        require(text.toByteArray().size <= MAX_BYTES) {
            "Event cache is too large"
        }
        file.parentFile?.mkdirs()
        // Writing to a separate file first means the cache file is replaced only by a fully
        // written copy; on a failed rename the temporary file is removed and an error is thrown.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(text)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            error("Cannot save event cache")
        }
    }

    override fun clear(eventId: String?) {
        if (eventId == null) {
            file.delete()
        } else {
            // The rewrite goes through load, so the remaining events are also pruned, and an
            // unreadable file ends up saved as an empty list.
            save(load().filterNot { it.event.id == eventId })
        }
    }

    companion object {
        /**
         * 1024 × 1024 = 1,048,576 bytes.
         */
        const val MAX_BYTES = 1024 * 1024
    }
}

// Keeps only profiles with consent still valid, and none once the event has ended or closed.
fun CachedEvent.pruned(now: Instant): CachedEvent = copy(
    profiles = if (event.endsAt.isAfter(now) && event.status != EventStatus.CLOSED) {
        // The comparison is strict: a profile whose consent ends exactly at now is dropped.
        profiles.filter { it.consentUntil.isAfter(now) }
    } else {
        emptyList()
    },
)
