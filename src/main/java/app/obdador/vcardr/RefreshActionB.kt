/*
 * Does the same as RefreshAction: a no-argument function that calls the controller's refresh.
 */
package app.obdador.vcardr

internal class RefreshActionB(
    private val controller: EventScreenController,
) : () -> Unit {
    override operator fun invoke(): Unit = controller.refresh()
}
