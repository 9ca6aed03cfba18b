/*
 * Forwards each stream message unchanged to the controller's applyStreamMessage.
 */
package app.obdador.vcardr

class EventStreamHandler(private val controller: EventScreenController) {
    suspend operator fun invoke(message: EventStreamMessage) {
        controller.applyStreamMessage(message)
    }
}
