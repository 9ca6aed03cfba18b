/*
 * Pairs a parsed invite link with an EventSummary in one value.
 */
package app.obdador.vcardr

data class EventInvitePreview(
    val link: EventInviteLink,
    val event: EventSummary
)
