/*
 * Function object that calls exitEventMode on the held MainActivity.
 */
package app.obdador.vcardr

internal class ExitEventModeReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.exitEventMode()
}
