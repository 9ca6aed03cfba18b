/*
 * Adapts a MutableState holder into a (SirenAction) -> Unit callback that hands each received
 * action to setConfirmationAction.
 */
package app.obdador.vcardr

import androidx.compose.runtime.MutableState

private class ConfirmationActionSelector(
    private val confirmationAction: MutableState<SirenAction?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setConfirmationAction(confirmationAction, action)
    }
}
