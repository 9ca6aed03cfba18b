/*
 * Lists the event screen's states: idle, loading, an entity that is ready, discovery in progress,
 * or failure.
 */
package app.obdador.vcardr

sealed interface EventScreenState {
    data object Idle : EventScreenState

    data object Loading : EventScreenState

    /**
     * Ready can also carry a stale flag and a problem alongside the entity.
     */
    data class Ready(
        val entity: SirenEntity,
        val stale: Boolean = false,
        val problem: EventProblem? = null,
    ) : EventScreenState

    data class Discovering(
        val draft: SirenEntity,
        val progress: SirenEntity? = null,
        val recovery: SirenEntity? = null,
        val lastEventId: Long? = null,
        val reconnecting: Boolean = false,
    ) : EventScreenState

    data class Failed(
        val problem: EventProblem? = null,
        val code: String? = null,
    ) : EventScreenState
}
