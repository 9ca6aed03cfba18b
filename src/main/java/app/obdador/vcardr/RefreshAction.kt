package app.obdador.vcardr

/**
 * Each invocation calls controller.refresh with no arguments or checks.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class RefreshAction(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function0<Unit> {
    override operator fun invoke(): Unit = controller.refresh()
}
