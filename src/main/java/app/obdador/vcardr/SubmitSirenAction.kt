package app.obdador.vcardr

/**
 * Passes the action and its value map to controller.submit without checking either.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class SubmitSirenAction(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function2<app.obdador.vcardr.SirenAction, Map<String, Any>, Unit> {
    override operator fun invoke(
        action: app.obdador.vcardr.SirenAction,
        values: Map<String, Any>,
    ): Unit = controller.submit(action, values)
}
