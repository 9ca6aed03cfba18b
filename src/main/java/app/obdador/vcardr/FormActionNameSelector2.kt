package app.obdador.vcardr

import androidx.compose.runtime.MutableState

/**
 * Same as FormActionNameSelector: passes action.name with formActionName on each call.
 */
private class FormActionNameSelector2(
    private val formActionName: MutableState<String?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setFormActionName(formActionName, action.name)
    }
}
