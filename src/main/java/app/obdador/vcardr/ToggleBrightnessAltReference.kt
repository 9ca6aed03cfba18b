/*
 * Function object that calls toggleBrightness on the held MainActivity, the same call
 * ToggleBrightnessReference makes.
 */
package app.obdador.vcardr

internal class ToggleBrightnessAltReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.toggleBrightness()
}
