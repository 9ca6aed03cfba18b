/*
 * Event statuses, each carrying its lowercase wire string.
 */
package app.obdador.vcardr

enum class EventStatus(val wire: String) {
    SCHEDULED("scheduled"), ACTIVE("active"), CLOSED("closed")
}
