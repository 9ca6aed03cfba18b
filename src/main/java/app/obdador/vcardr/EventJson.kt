/*
 * Converts event summaries, directory profiles, directory snapshots and event members to and from
 * org.json objects. It also wraps requests in a versioned envelope and unwraps replies. Each
 * reader pulls named fields through the required and nullable helpers, and each writer emits the
 * same keys, with Instants written as their toString (ISO-8601) text. `response` splits a reply
 * string into its server time and its data object.
 */
package app.obdador.vcardr

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

internal object EventJson {
    fun eventSummary(json: String): EventSummary = eventSummary(JSONObject(json))

    fun eventSummary(json: JSONObject): EventSummary = json.run {
        EventSummary(
            requiredString("id"),
            requiredString("companyName"),
            requiredString("eventName"),
            requiredString("timezone"),
            requiredInstant("startsAt"),
            requiredInstant("endsAt"),
            EventStatus.entries.firstOrNull { it.wire == requiredString("status") }
                ?: throw IllegalArgumentException("Unknown event status"),
            requiredLong("revision"),
            requiredBoolean("isCreator"),
        )
    }

    fun eventSummaryJson(event: EventSummary): JSONObject = JSONObject().apply {
        put("id", event.id)
        put("companyName", event.companyName)
        put("eventName", event.eventName)
        put("timezone", event.timezone)
        put("startsAt", event.startsAt.toString())
        put("endsAt", event.endsAt.toString())
        put("status", event.status.wire)
        put("revision", event.revision)
        put("isCreator", event.isCreator)
    }

    fun directoryProfile(json: JSONObject): DirectoryProfile = json.run {
        DirectoryProfile(
            requiredString("memberId"),
            requiredString("displayName"),
            requiredString("compactVcard"),
            requiredString("onlineUrl"),
            nullableString("openpgpFingerprint"),
            requiredInstant("consentUntil"),
            requiredLong("revision"),
            requiredBoolean("isMine"),
        )
    }

    fun directoryProfileJson(profile: DirectoryProfile): JSONObject = JSONObject().apply {
        put("memberId", profile.memberId)
        put("displayName", profile.displayName)
        put("compactVcard", profile.compactVcard)
        put("onlineUrl", profile.onlineUrl)
        // org.json drops a key put with a null value, so a profile without a fingerprint is
        // written with the key left out.
        put("openpgpFingerprint", profile.openpgpFingerprint)
        put("consentUntil", profile.consentUntil.toString())
        put("revision", profile.revision)
        put("isMine", profile.isMine)
    }

    /**
     * Upserted profiles are read with the same `directoryProfile` reader that
     * `directoryProfileJson` mirrors, so snapshot writing and reading use one key layout.
     */
    fun directorySnapshot(json: JSONObject): DirectorySnapshot = json.run {
        DirectorySnapshot(
            requiredString("eventId"),
            requiredBoolean("complete"),
            requiredLong("revision"),
            requiredArray("upserted").mapObjects(::directoryProfile),
            requiredArray("removedMemberIds").mapStrings(),
        )
    }

    fun directorySnapshotJson(snapshot: DirectorySnapshot): JSONObject = JSONObject().apply {
        put("eventId", snapshot.eventId)
        put("complete", snapshot.complete)
        put("revision", snapshot.revision)
        put("upserted", JSONArray().apply {
            snapshot.upserted.forEach { put(directoryProfileJson(it)) }
        })
        put("removedMemberIds", JSONArray().apply {
            snapshot.removedMemberIds.forEach { put(it) }
        })
    }

    fun eventMember(json: JSONObject): EventMember = json.run {
        EventMember(
            requiredString("memberId"),
            requiredInstant("joinedAt"),
            requiredBoolean("hasPublication"),
            requiredBoolean("isCreator"),
        )
    }

    fun eventMemberJson(member: EventMember): JSONObject = JSONObject().apply {
        put("memberId", member.memberId)
        put("joinedAt", member.joinedAt.toString())
        put("hasPublication", member.hasPublication)
        put("isCreator", member.isCreator)
    }

    /**
     * Request envelopes always carry version 1, with the action name and payload object beside it.
     * The whole object is returned as serialized text.
     */
    fun envelope(action: String, payload: JSONObject): String = JSONObject()
        .put("version", 1)
        .put("action", action)
        .put("payload", payload)
        .toString()

    fun response(json: String): Pair<Instant, JSONObject> {
        val root = JSONObject(json)
        // Server time is read before the ok flag is checked, so error replies also go through this
        // read.
        val serverTime = root.requiredInstant("serverTime")
        // A missing ok counts as failure. The error code falls back to UNKNOWN when the error
        // object or its code is missing or empty, so {"ok":false} throws
        // EventServiceException("UNKNOWN").
        if (!root.optBoolean("ok", false)) {
            throw EventServiceException(
                root.optJSONObject("error")?.optString("code").orEmpty().ifEmpty { "UNKNOWN" },
            )
        }
        // On success the server time is paired with the data object. A success reply without data
        // throws IllegalArgumentException.
        return serverTime to (root.optJSONObject("data")
            ?: throw IllegalArgumentException("Missing data"))
    }
}
