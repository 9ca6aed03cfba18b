/*
 * Closed set of event states: idle, loading, an invite preview, an active event with an optional
 * connectivity warning, expired, removed, or an error message.
 */
package app.obdador.vcardr

sealed interface EventState {
    data object Idle : EventState
    data object Loading : EventState
    data class Invite(val preview: EventInvitePreview) : EventState
    data class Active(val event: EventSummary, val connectivityWarning: Boolean = false) : EventState
    data object Expired : EventState
    data object Removed : EventState
    data class Error(val message: String) : EventState
}
