package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Same shape as the entity-based blocks but captures a component list. An empty list is forwarded
 * unchanged, and sirenComponentRowsBody handles that case.
 */
internal class SirenComponentRowsBody(
    private val list: List<SirenEntityComponent>,
    private val onClick: (String) -> Unit,
    private val title: String,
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
        return sirenComponentRowsBody(
            list,
            onClick,
            title,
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
