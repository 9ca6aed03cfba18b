/*
 * One dispatched stream event; the Long constructor stores the id as text.
 */
package app.obdador.vcardr

data class EventStreamMessage(val id: String?, val event: String, val data: String) {
    constructor(id: Long, event: String, data: String) : this(id.toString(), event, data)
}
