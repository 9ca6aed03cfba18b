/*
 * Suspends while the drag state animates the QR panel to its Covering anchor.
 */
package app.obdador.vcardr

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun animateQrPanelToCovering(state: AnchoredDraggableState<QrPanel>) {
    state.animateTo(QrPanel.Covering)
}
