/*
 * Replay policies for a presentation directive, each with its wire string.
 */
package app.obdador.vcardr

internal enum class SirenPresentationReplay(val wire: String) {
    Always("always"),
    OncePerNavigation("once-per-navigation"),
    OnChange("on-change"),
}
