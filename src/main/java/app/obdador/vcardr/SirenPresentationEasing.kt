/*
 * Easing curves for presentation transitions, each paired with its wire string.
 */
package app.obdador.vcardr

internal enum class SirenPresentationEasing(val wire: String) {
    Standard("standard"),
    Decelerate("decelerate"),
    Accelerate("accelerate"),
    Spring("spring"),
}
