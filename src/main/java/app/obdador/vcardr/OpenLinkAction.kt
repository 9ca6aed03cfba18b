package app.obdador.vcardr

/**
 * Lets UI code take a SirenLink handler without holding the controller.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class OpenLinkAction(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function1<app.obdador.vcardr.SirenLink, Unit> {
    override operator fun invoke(link: app.obdador.vcardr.SirenLink): Unit = controller.open(link)
}
