package app.obdador.vcardr

/**
 * Behaves like SubmitSirenAction: action and values go straight to controller.submit.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class SubmitSirenActionB(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function2<app.obdador.vcardr.SirenAction, Map<String, Any>, Unit> {
    override operator fun invoke(
        action: app.obdador.vcardr.SirenAction,
        values: Map<String, Any>,
    ): Unit = controller.submit(action, values)
}
