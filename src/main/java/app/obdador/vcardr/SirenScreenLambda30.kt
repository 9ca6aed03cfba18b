package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Same shape as the entity-based blocks but captures a component list. An empty list is forwarded
 * unchanged, and sirenScreenBlock30 handles that case.
 */
internal class SirenScreenLambda30(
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
        p1: ColumnScope,
        p2: Composer?,
        p3: Int,
    ) {
        return sirenScreenBlock30(
            list,
            onClick,
            title,
            isEnabled,
            onValueChange,
            onSelect,
            onSubmit,
            snapshot,
            p1,
            p2,
            p3,
        )
    }
}
