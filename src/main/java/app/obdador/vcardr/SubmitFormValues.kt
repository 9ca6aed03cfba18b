/*
 * Binds one SirenAction to onSubmit, turning it into a callback that only needs the form's value
 * map.
 */
package app.obdador.vcardr

private class SubmitFormValues(
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val action: SirenAction,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(values: Map<String, Any?>) {
        onSubmit(action, values)
    }
}
