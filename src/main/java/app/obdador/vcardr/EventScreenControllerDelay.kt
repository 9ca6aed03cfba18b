/*
 * Suspends the caller for updatePeriod milliseconds without blocking the thread.
 */
package app.obdador.vcardr

import kotlinx.coroutines.delay

internal class EventScreenControllerDelay {
    suspend operator fun invoke(updatePeriod: Long) {
        delay(updatePeriod)
    }
}
