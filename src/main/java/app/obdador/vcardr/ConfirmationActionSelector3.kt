/*
 * Identical in body to ConfirmationActionSelector and ConfirmationActionSelector2; the state
 * object given at construction is reused on every invoke.
 */
package app.obdador.vcardr

import androidx.compose.runtime.MutableState

private class ConfirmationActionSelector3(
    private val confirmationAction: MutableState<SirenAction?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setConfirmationAction(confirmationAction, action)
    }
}
