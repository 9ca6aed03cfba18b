/*
 * Sends new start and end times for the selected event through call, then passes the returned
 * event to upsertEvent and persist and reports it as Active.
 */
package app.obdador.vcardr

import java.time.Instant

import org.json.JSONObject

suspend fun EventController.updateWindow(startsAt: Instant, endsAt: Instant): EventState {
    // Equal or reversed times throw IllegalArgumentException before anything is sent.
    require(startsAt.isBefore(endsAt))
    val event = selected() ?: return EventState.Idle
    val payload = JSONObject().put("eventId", event.id).put("startsAt", startsAt.toString()).put("endsAt", endsAt.toString())
    val data = call("event.window.update", payload).second.getJSONObject("event")
    val updated = EventJson.eventSummary(data)
    upsertEvent(updated)
    // Keeps the cached directory revision, or 0 when nothing is cached for this event.
    persist(updated, profiles, cached(event.id)?.directoryRevision ?: 0L)
    return EventState.Active(updated)
}
