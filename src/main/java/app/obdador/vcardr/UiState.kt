/*
 * Screen states: loading, needs permission, showing a ContactCard, or empty.
 */
package app.obdador.vcardr

sealed interface UiState {
    data object Loading : UiState
    data object NeedsPermission : UiState
    data class Card(val card: ContactCard) : UiState
    data object Empty : UiState
}
