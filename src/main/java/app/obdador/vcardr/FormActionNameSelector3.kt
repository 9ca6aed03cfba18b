package app.obdador.vcardr

import androidx.compose.runtime.MutableState

/**
 * Passes only action.name, so the state never holds the action itself.
 */
private class FormActionNameSelector3(
    private val formActionName: MutableState<String?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setFormActionName(formActionName, action.name)
    }
}
