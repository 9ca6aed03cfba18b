package app.obdador.vcardr

/**
 * Counterpart of PauseUpdatesOnDispose; invoking it calls controller.resumeUpdates.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal class ResumeUpdatesAction(
    private val controller: app.obdador.vcardr.EventScreenController,
) : Function0<Unit> {
    override operator fun invoke(): Unit = controller.resumeUpdates()
}
