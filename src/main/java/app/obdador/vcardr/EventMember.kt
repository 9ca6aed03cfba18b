/*
 * Holds one event member's id, join time, publication flag and creator flag.
 */
package app.obdador.vcardr

import java.time.Instant

data class EventMember(
    val memberId: String,
    val joinedAt: Instant,
    val hasPublication: Boolean,
    val isCreator: Boolean,
)
