/*
 * Exposes the controller's directoryFailure as a function from Throwable to EventState.
 */
package app.obdador.vcardr

internal class DirectoryFailureReference(private val receiver: EventController) : (Throwable) -> EventState {
    override fun invoke(error: Throwable): EventState = receiver.directoryFailure(error)
}
