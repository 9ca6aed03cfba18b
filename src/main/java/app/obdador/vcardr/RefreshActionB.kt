package app.obdador.vcardr

/**
 * Identical to RefreshAction; it only calls controller.refresh.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class RefreshActionB(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function0<Unit> {
    override operator fun invoke(): Unit = controller.refresh()
}
