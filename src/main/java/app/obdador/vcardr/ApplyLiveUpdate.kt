/*
 * Forwards a stream message and its updates link to applyLiveReplacement.
 */
package app.obdador.vcardr

internal suspend fun EventScreenController.applyLiveUpdate(
    message: EventStreamMessage,
    updates: SirenLink,
) {
    applyLiveReplacement(message, updates)
}
