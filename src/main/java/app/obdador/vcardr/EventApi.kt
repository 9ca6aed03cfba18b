/*
 * A single call takes an action and a JSON payload, and returns an instant with the JSON result;
 * calls are signed unless told otherwise.
 */
package app.obdador.vcardr

import java.time.Instant

import org.json.JSONObject

interface EventApi {
    fun call(action: String, payload: JSONObject, signed: Boolean = true): Pair<Instant, JSONObject>
}
