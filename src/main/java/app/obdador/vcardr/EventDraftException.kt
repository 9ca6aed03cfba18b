/*
 * An IllegalArgumentException subtype, so handlers for that type also catch it.
 */
package app.obdador.vcardr

class EventDraftException(message: String) : IllegalArgumentException(message)
