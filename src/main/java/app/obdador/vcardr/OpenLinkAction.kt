/*
 * Turns a controller into a link-click function that forwards the link to open.
 */
package app.obdador.vcardr

internal class OpenLinkAction(
    private val controller: EventScreenController,
) : (SirenLink) -> Unit {
    override operator fun invoke(link: SirenLink): Unit = controller.open(link)
}
