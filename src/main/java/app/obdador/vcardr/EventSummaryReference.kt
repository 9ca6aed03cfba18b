package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

/**
 * Bound to an EventJson; parses one JSONObject into an EventSummary through eventSummary.
 */
internal class EventSummaryReference(private val receiver: Any) : Function1<JSONObject, EventSummary> {
    override fun invoke(json: JSONObject): EventSummary = (receiver as EventJson).eventSummary(json)
}
