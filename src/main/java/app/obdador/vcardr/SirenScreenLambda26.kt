package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Column content block. The caller's ColumnScope, composer and int are appended after the captured
 * values when forwarding to sirenScreenBlock26.
 */
internal class SirenScreenLambda26(
    private val entity: SirenEntity,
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
        return sirenScreenBlock26(
            entity,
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
