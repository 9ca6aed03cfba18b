/*
 * Does the same as SubmitSirenAction: passes the action and values unchanged to the controller's
 * submit.
 */
package app.obdador.vcardr

internal class SubmitSirenActionB(
    private val controller: EventScreenController,
) : (SirenAction, Map<String, Any>) -> Unit {
    override operator fun invoke(
        action: SirenAction,
        values: Map<String, Any>,
    ): Unit = controller.submit(action, values)
}
