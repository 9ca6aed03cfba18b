/*
 * Exposes EventJson.eventMember as a function object turning a JSONObject into an EventMember.
 */
package app.obdador.vcardr

import org.json.JSONObject

internal class EventMemberReference(private val receiver: EventJson) : (JSONObject) -> EventMember {
    override fun invoke(json: JSONObject): EventMember = receiver.eventMember(json)
}
