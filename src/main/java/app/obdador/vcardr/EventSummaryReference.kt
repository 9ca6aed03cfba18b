/*
 * Exposes EventJson.eventSummary as a function object turning a JSONObject into an EventSummary.
 */
package app.obdador.vcardr

import org.json.JSONObject

internal class EventSummaryReference(private val receiver: EventJson) : (JSONObject) -> EventSummary {
    override fun invoke(json: JSONObject): EventSummary = receiver.eventSummary(json)
}
