/*
 * A disposable effect result that pauses the controller's updates when the effect is disposed.
 */
package app.obdador.vcardr

import androidx.compose.runtime.DisposableEffectResult

class PauseUpdatesOnDispose(
    private val controller: EventScreenController,
) : DisposableEffectResult {
    override fun dispose(): Unit = controller.pauseUpdates()
}
