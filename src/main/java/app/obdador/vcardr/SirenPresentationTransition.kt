/*
 * Transition settings: visual effect, duration in milliseconds and easing curve.
 */
package app.obdador.vcardr

internal data class SirenPresentationTransition(
    val effect: SirenPresentationEffect,
    val durationMilliseconds: Int,
    val easing: SirenPresentationEasing,
)
