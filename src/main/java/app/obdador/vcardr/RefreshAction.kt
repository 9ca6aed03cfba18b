/*
 * Turns a controller into a no-argument function that calls its refresh.
 */
package app.obdador.vcardr

internal class RefreshAction(
    private val controller: EventScreenController,
) : () -> Unit {
    override operator fun invoke(): Unit = controller.refresh()
}
