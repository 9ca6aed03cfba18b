package app.obdador.vcardr

import java.util.concurrent.CancellationException

internal suspend inline fun EventController.runCommand(
    crossinline block: suspend () -> EventState,
    onFailure: (Throwable) -> EventState
) {
    // Every Throwable but cancellation is turned into a state by onFailure.
    state = try { block() } catch (error: CancellationException) { throw error } catch (error: Throwable) { onFailure(error) }
    isBusy = false
}
