/*
 * Starts live updates when a next link exists, otherwise pauses updates.
 */
package app.obdador.vcardr

class FallbackHrefLiveUpdate(
    private val nextLink: SirenLink?,
    private val controller: EventScreenController,
    private val result: SirenReplacementResult,
) {
    suspend operator fun invoke() {
        if (nextLink != null) {
            // Requires result to be Replaced whenever nextLink is non-null; otherwise this cast
            // throws.
            controller.startLiveUpdates((result as SirenReplacementResult.Replaced).entity)
        } else {
            controller.pauseUpdates()
        }
    }
}
