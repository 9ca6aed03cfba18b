package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Bound to an EventJson; parses one JSONObject into an EventSummary through eventSummary.
 */
internal class EventSummaryReference(receiver: Any) : FunctionReferenceImpl(1, receiver, EventJson::class.java, "eventSummary", "eventSummary(Lorg/json/JSONObject;)Lapp/obdador/vcardr/EventSummary;", 0), Function1<JSONObject, EventSummary> {
    override fun invoke(json: JSONObject): EventSummary = (receiver as EventJson).eventSummary(json)
}
