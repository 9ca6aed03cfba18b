package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Bound to an EventJson; parses one JSONObject into an EventMember through eventMember.
 */
internal class EventMemberReference(private val receiver: Any) : Function1<JSONObject, EventMember> {
    override fun invoke(json: JSONObject): EventMember = (receiver as EventJson).eventMember(json)
}
