/*
 * Turns a controller into a function that passes a SIREN action and its field values to submit.
 */
package app.obdador.vcardr

internal class SubmitSirenAction(
    private val controller: EventScreenController,
) : (SirenAction, Map<String, Any>) -> Unit {
    override operator fun invoke(
        action: SirenAction,
        values: Map<String, Any>,
    ): Unit = controller.submit(action, values)
}
