/*
 * Reveal ordering modes; Together makes the directive skip all reveal delays.
 */
package app.obdador.vcardr

internal enum class SirenPresentationSequenceMode(val wire: String) {
    Together("together"),
    Stagger("stagger"),
    Cascade("cascade"),
}
