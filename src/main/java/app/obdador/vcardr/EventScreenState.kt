package app.obdador.vcardr

/**
 * Sealed, so a when over screen states must cover all five.
 */
sealed interface EventScreenState {
    data object Idle : app.obdador.vcardr.EventScreenState

    data object Loading : app.obdador.vcardr.EventScreenState

    /**
     * Ready keeps the entity even if stale or with a problem.
     */
    data class Ready(
        val entity: app.obdador.vcardr.SirenEntity,
        val stale: Boolean = false,
        val problem: app.obdador.vcardr.EventProblem? = null,
    ) : app.obdador.vcardr.EventScreenState

    data class Discovering(
        val draft: app.obdador.vcardr.SirenEntity,
        val progress: app.obdador.vcardr.SirenEntity? = null,
        val recovery: app.obdador.vcardr.SirenEntity? = null,
        val lastEventId: Long? = null,
        val reconnecting: Boolean = false,
    ) : app.obdador.vcardr.EventScreenState

    /**
     * Failed may carry neither problem nor code.
     */
    data class Failed(
        val problem: app.obdador.vcardr.EventProblem? = null,
        val code: String? = null,
    ) : app.obdador.vcardr.EventScreenState
}
