package app.obdador.vcardr

import androidx.compose.runtime.MutableState

/**
 * Same as FormActionNameSelector: passes it.name with formActionName on each call.
 */
private class FormActionNameSelector2(
    private val formActionName: MutableState<String?>,
) : (SirenAction) -> Unit {
    override fun invoke(it: SirenAction) {
        setFormActionName(formActionName, it.name)
    }
}
