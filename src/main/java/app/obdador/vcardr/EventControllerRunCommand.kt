package app.obdador.vcardr

internal suspend inline fun EventController.runCommand(
    crossinline block: suspend () -> EventState,
    onFailure: (Throwable) -> EventState
) {
    // Every Throwable, cancellation included, is turned into a state by onFailure.
    state = try { block() } catch (error: Throwable) { onFailure(error) }
    isBusy = false
}
