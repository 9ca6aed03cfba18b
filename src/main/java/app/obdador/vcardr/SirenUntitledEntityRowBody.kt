package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Unlike SirenEntityRowBody and SirenEntityRowBody2, this one captures no title, so sirenUntitledEntityRowBody takes
 * one fewer argument. Keep the order in sync.
 */
internal class SirenUntitledEntityRowBody(
    private val entity: SirenEntity,
    private val onClick: (String) -> Unit,
    private val isEnabled: Boolean,
    private val onValueChange: (SirenField) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val snapshot: EventCardSnapshot,
) : (ColumnScope, Composer?, Int) -> Unit {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer?,
        changed: Int,
    ) {
        return sirenUntitledEntityRowBody(
            entity,
            onClick,
            isEnabled,
            onValueChange,
            onSelect,
            onSubmit,
            snapshot,
            scope,
            composer,
            changed,
        )
    }
}
