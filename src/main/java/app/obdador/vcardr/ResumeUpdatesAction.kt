/*
 * Turns a controller into a no-argument function that resumes its updates.
 */
package app.obdador.vcardr

internal class ResumeUpdatesAction(
    private val controller: EventScreenController,
) : () -> Unit {
    override operator fun invoke(): Unit = controller.resumeUpdates()
}
