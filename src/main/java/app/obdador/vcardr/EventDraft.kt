/*
 * Holds a drafted event and validates it when constructed.
 */
package app.obdador.vcardr

import java.time.Instant

data class EventDraft(
    val companyName: String,
    val eventName: String,
    val timezone: String,
    val startsAt: Instant,
    val endsAt: Instant
) {
    init {
        // Blank names, or equal or reversed instants, throw IllegalArgumentException.
        require(companyName.isNotBlank() && eventName.isNotBlank() && startsAt.isBefore(endsAt)) {
            "Invalid event window"
        }
    }
}
