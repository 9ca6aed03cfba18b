/*
 * Same behaviour as ConfirmationActionSelector: each invoked action is passed, with the captured
 * state, to setConfirmationAction.
 */
package app.obdador.vcardr

import androidx.compose.runtime.MutableState

private class ConfirmationActionSelector2(
    private val confirmationAction: MutableState<SirenAction?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setConfirmationAction(confirmationAction, action)
    }
}
