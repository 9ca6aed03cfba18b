/*
 * Pairs a sequencing mode with the interval between successive entity reveals.
 */
package app.obdador.vcardr

internal data class SirenPresentationSequence(
    val mode: SirenPresentationSequenceMode,
    val intervalMilliseconds: Int,
)
