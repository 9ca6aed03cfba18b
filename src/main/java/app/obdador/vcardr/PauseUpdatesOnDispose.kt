package app.obdador.vcardr

/**
 * Leaving composition runs dispose, which pauses the controller's updates.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
class PauseUpdatesOnDispose(
    private val controller: app.obdador.vcardr.EventScreenController,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose(): Unit = controller.pauseUpdates()
}
