package app.obdador.vcardr

/**
 * Flags a Discovering state as reconnecting and leaves other states unchanged.
 */
internal fun EventScreenController.markDiscoveringResumed() {
    (state as? EventScreenState.Discovering)?.let {
        state = it.copy(reconnecting = true)
    }
}
