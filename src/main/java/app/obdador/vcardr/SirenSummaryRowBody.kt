/*
 * Holds every argument of the summary row and replays them as a (Composer?, Int) function. Each
 * call forwards the captured values, followed by the caller's composer and int, to
 * sirenSummaryRowBody, so every run sees exactly what was captured.
 */
package app.obdador.vcardr

import androidx.compose.runtime.Composer

/**
 * onClick, onSelect and onSelectItem share the (String) -> Unit type. Swapping their positions
 * still compiles but routes events to the wrong handler.
 */
internal class SirenSummaryRowBody(
    private val entity: SirenEntity,
    private val summary: EventSummary,
    private val isEnabled: Boolean,
    private val onClick: (String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val title: String,
    private val isVisible: Boolean,
    private val onValueChange: (SirenField) -> Unit,
    private val onSelectItem: (String) -> Unit,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val changed: Int,
    private val changed1: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        // Argument order must match sirenSummaryRowBody: the fourteen captured values come first,
        // ending with changed and changed1, then the caller's composer and force.
        return sirenSummaryRowBody(
            entity,
            summary,
            isEnabled,
            onClick,
            onSelect,
            onDismiss,
            title,
            isVisible,
            onValueChange,
            onSelectItem,
            onSubmit,
            snapshot,
            changed,
            changed1,
            composer,
            force,
        )
    }
}
