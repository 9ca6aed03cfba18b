/*
 * Visual effects a transition can apply, each with its wire string.
 */
package app.obdador.vcardr

internal enum class SirenPresentationEffect(val wire: String) {
    Fade("fade"),
    SlideUp("slide-up"),
    Scale("scale"),
    FadeSlideUp("fade-slide-up"),
}
