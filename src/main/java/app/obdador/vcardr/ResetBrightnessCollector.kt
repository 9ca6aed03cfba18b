package app.obdador.vcardr

import kotlinx.coroutines.flow.FlowCollector

/** Resets the brightness once the panel has been dragged past a small offset. */
internal class ResetBrightnessCollector(
    private val onResetBrightness: () -> Unit,
) : FlowCollector<Float> {
    /**
     * Runs for every emitted offset, so each value above 8 calls onResetBrightness again, and the
     * callback must tolerate repeated calls. Exactly 8 does nothing.
     */
    override suspend fun emit(value: Float) {
        if (value > 8f) onResetBrightness()
    }
}
