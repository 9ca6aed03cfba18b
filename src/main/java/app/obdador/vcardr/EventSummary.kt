/*
 * Snapshot of one event: company, name, timezone, start and end instants, status, revision and
 * creator flag.
 */
package app.obdador.vcardr

import java.time.Instant

data class EventSummary(
    val id: String,
    val companyName: String,
    val eventName: String,
    val timezone: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val status: EventStatus,
    val revision: Long,
    val isCreator: Boolean,
)
