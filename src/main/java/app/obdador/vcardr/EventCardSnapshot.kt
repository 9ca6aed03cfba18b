/*
 * Holds a card's display name, chosen vCard text and optional photo bytes.
 */
package app.obdador.vcardr

data class EventCardSnapshot(
    val displayName: String,
    val selectedVcard: String,
    val contactPhoto: ByteArray?,
)
