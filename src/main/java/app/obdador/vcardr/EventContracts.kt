/*
 * Provides strict JSON readers for event payloads: required getters treat JSON null like an absent
 * key and throw IllegalArgumentException naming it, and array helpers map elements in index order.
 */
package app.obdador.vcardr

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.requiredString(name: String): String = if (has(name) && !isNull(name)) getString(name) else throw IllegalArgumentException("Missing $name")
/**
 * Absent keys and JSON null both yield null.
 */
fun JSONObject.nullableString(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null

fun JSONObject.requiredBoolean(name: String): Boolean = if (has(name) && !isNull(name)) getBoolean(name) else throw IllegalArgumentException("Missing $name")

fun JSONObject.requiredLong(name: String): Long = if (has(name) && !isNull(name)) getLong(name) else throw IllegalArgumentException("Missing $name")

/**
 * Missing keys and text that Instant.parse rejects as an ISO-8601 instant are both rethrown as
 * "Invalid name", keeping the cause.
 */
fun JSONObject.requiredInstant(name: String): Instant = try {
    Instant.parse(requiredString(name))
} catch (error: Exception) {
    throw IllegalArgumentException("Invalid $name", error)
}

fun JSONObject.requiredArray(name: String): JSONArray = if (has(name) && !isNull(name)) getJSONArray(name) else throw IllegalArgumentException("Missing $name")

/**
 * The list is presized to length(); any element that is not an object makes getJSONObject throw.
 */
fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T> =
    buildList(length()) {
        for (index in 0 until length()) {
            add(mapper(getJSONObject(index)))
        }
    }

fun JSONArray.mapStrings(): List<String> =
    buildList(length()) {
        for (index in 0 until length()) add(getString(index))
    }
