/*
 * Maps an animation phase to a WordmarkFrame by sampling seven keyframe tracks, one per frame
 * property. frame calls value once per track with the same phase, so all properties stay in step,
 * and rCaseProgress reuses the width track. The tracks are fixed lists built once and never
 * changed.
 */
package app.obdador.vcardr

/**
 * Pure keyframe math for the wordmark animation. Each property is a list of
 * (phase, value) keys over phase 0→1, linearly interpolated by [frame].
 */
object WordmarkAnimation {

    const val DURATION_MS = 2000

    const val INTRO_START_PHASE = 0.20f

    const val Q_DESCENT_BUDGET = 0.62f

    private val widthKeys = listOf(
        0.00f to 0.0f,
        0.06f to 0.0f,
        0.20f to 1.0f,
        0.55f to 1.0f,
        0.78f to 0f,
        1.00f to 0f,
    )

   private val offsetXKeys = listOf(0.00f to 0.0f, 0.55f to 0.0f, 0.70f to -0.7f, 0.84f to -1.05f, 0.92f to -1.2f, 1.00f to 0f)
   private val offsetYKeys = listOf(0.00f to 0.0f, 0.55f to 0.0f, 0.70f to 0.1f, 0.84f to 0.16f, 0.92f to 0.18f, 1.00f to 0f)
   private val scaleKeys = listOf(0.00f to 0.5f, 0.06f to 0.5f, 0.20f to 1.0f, 0.55f to 1.0f, 0.70f to 0.6f, 0.84f to 0.20f, 0.92f to 0f, 1.00f to 0.5f)

    private val rotationKeys = listOf(
        0.00f to 0.0f,
        0.55f to 0.0f,
        0.70f to -72f,
        0.84f to -132f,
        0.92f to -160f,
        1.00f to 0f,
    )

    /**
     * Opacity reaches 0 at 0.92, so the Q's offset, scale and rotation return to their rest values
     * during 0.92–1.00 while it is invisible.
     */
    private val opacityKeys = listOf(
        0.00f to 0.0f,
        0.06f to 0.0f,
        0.20f to 1.0f,
        0.84f to 1.0f,
        0.92f to 0f,
        1.00f to 0f,
    )

    // The R case morph follows the Q width timeline.
    private val rCaseKeys = widthKeys

    fun frame(phase: Float): WordmarkFrame = WordmarkFrame(
        qWidthFraction = value(widthKeys, phase),
        qOffsetX = value(offsetXKeys, phase),
        qOffsetY = value(offsetYKeys, phase),
        qScale = value(scaleKeys, phase),
        qRotation = value(rotationKeys, phase),
        qOpacity = value(opacityKeys, phase),
        rCaseProgress = value(rCaseKeys, phase),
    )

    // Clamps phase to 0..1 and interpolates linearly between the surrounding keys.
    private fun value(keys: List<Pair<Float, Float>>, phase: Float): Float {
        val p = phase.coerceIn(0f, 1f)
        if (p <= keys.first().first) return keys.first().second
        if (p >= keys.last().first) return keys.last().second
        // Keys must be sorted ascending by phase, because the first key whose phase reaches p
        // closes the segment. For example, phase 0.13 on the width track falls between 0.06→0 and
        // 0.20→1, so u = 0.07/0.14 = 0.5 and the width is 0.5.
        for (i in 1 until keys.size) {
            val (t0, v0) = keys[i - 1]
            val (t1, v1) = keys[i]
            if (p <= t1) {
                val span = t1 - t0
                if (span <= 0f) return v1
                val u = (p - t0) / span
                return v0 + (v1 - v0) * u
            }
        }
        return keys.last().second
    }
}
