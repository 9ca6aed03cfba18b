package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Bound to an EventJson; parses one JSONObject into an EventMember through eventMember.
 */
internal class EventMemberReference(receiver: Any) : FunctionReferenceImpl(1, receiver, EventJson::class.java, "eventMember", "eventMember(Lorg/json/JSONObject;)Lapp/obdador/vcardr/EventMember;", 0), Function1<JSONObject, EventMember> {
    override fun invoke(json: JSONObject): EventMember = (receiver as EventJson).eventMember(json)
}
