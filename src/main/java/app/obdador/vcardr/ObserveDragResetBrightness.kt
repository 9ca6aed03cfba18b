/*
 * Streams the QR panel's drag offset into a brightness-resetting collector.
 */
package app.obdador.vcardr

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeDragResetBrightness(
    drag: AnchoredDraggableState<QrPanel>,
    onResetBrightness: () -> Unit,
) {
    // Suspends until cancelled; every emitted offset above 8 calls onResetBrightness again.
    snapshotFlow { drag.requireOffset() }.collect(ResetBrightnessCollector(onResetBrightness))
}
