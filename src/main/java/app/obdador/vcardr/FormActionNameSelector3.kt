package app.obdador.vcardr

import androidx.compose.runtime.MutableState

/**
 * Passes only it.name, so the state never holds the action itself.
 */
private class FormActionNameSelector3(
    private val formActionName: MutableState<String?>,
) : (SirenAction) -> Unit {
    override fun invoke(it: SirenAction) {
        setFormActionName(formActionName, it.name)
    }
}
