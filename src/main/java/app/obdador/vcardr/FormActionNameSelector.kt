/*
 * Turns a chosen SirenAction into its name string and hands that, with the captured
 * MutableState<String?>, to setFormActionName.
 */
package app.obdador.vcardr

import androidx.compose.runtime.MutableState

private class FormActionNameSelector(
    private val formActionName: MutableState<String?>,
) : (SirenAction) -> Unit {
    override fun invoke(action: SirenAction) {
        setFormActionName(formActionName, action.name)
    }
}
