/*
 * One sampled animation state, holding the Q transform and opacity values plus the R case-morph
 * progress.
 */
package app.obdador.vcardr

data class WordmarkFrame(
    val qWidthFraction: Float,
    val qOffsetX: Float,
    val qOffsetY: Float,
    val qScale: Float,
    val qRotation: Float,
    val qOpacity: Float,
    val rCaseProgress: Float,
)
