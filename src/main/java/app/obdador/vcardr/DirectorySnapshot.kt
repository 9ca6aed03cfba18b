/*
 * The directory changes for one event at a given revision: profiles to add or replace, and member
 * ids to remove.
 */
package app.obdador.vcardr

data class DirectorySnapshot(
    val eventId: String,
    val complete: Boolean,
    val revision: Long,
    val upserted: List<DirectoryProfile>,
    val removedMemberIds: List<String>
)
