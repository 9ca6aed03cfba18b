/*
 * Runs an operation that yields a SirenEntity, then switches to the controller's main dispatcher
 * and applies the outcome only if the generation captured at construction still equals
 * controller.sessionGeneration. Success applies the navigation and accepts the entity, a problem
 * exception shows the problem's entity or a failure, and any other exception falls back to the
 * cached entity.
 */
package app.obdador.vcardr

import kotlinx.coroutines.withContext

internal class EventScreenControllerCommand(
    private val operation: () -> SirenEntity,
    private val controller: EventScreenController,
    private val generation: Long,
    private val navigation: SirenNavigationDisposition,
) {
    suspend operator fun invoke() {
        try {
            try {
                // The operation runs in the caller's coroutine context; only the state updates
                // below move to the main dispatcher.
                val entity = operation()
                withContext(controller.mainDispatcher) {
                    // Results from a superseded session are dropped.
                    if (generation == controller.sessionGeneration) {
                        controller.applySuccessfulNavigation(navigation)
                        controller.acceptEntity(entity)
                    }
                }
            } catch (error: EventProblemException) {
                withContext(controller.mainDispatcher) {
                    // A problem that carries its own entity is accepted along with the problem;
                    // without one the screen becomes Failed.
                    if (generation == controller.sessionGeneration) error.problem.siren
                        ?.let { controller.acceptEntity(it, error.problem) }
                        ?: run { controller.state = EventScreenState.Failed(error.problem) }
                }
            } catch (error: Exception) {
                withContext(controller.mainDispatcher) {
                    if (generation == controller.sessionGeneration) {
                        // An empty cache leaves debugEntity null and yields Failed with the
                        // controller's error code.
                        val cached = controller.cache.load()
                        controller.debugEntity = cached?.entity
                        val projected = cached?.entity
                            ?.projected(SirenProvenance.CACHED)
                        controller.state = if (
                            projected != null
                        ) {
                            EventScreenState.Ready(projected, true)
                        } else {
                            EventScreenState.Failed(code = controller.errorCode(error))
                        }
                    }
                }
            }
        } finally {
            // The generation check means a stale command never clears the busy flag of a newer
            // session.
            withContext(controller.mainDispatcher) {
                if (generation == controller.sessionGeneration) controller.isBusy = false
            }
        }
    }
}
