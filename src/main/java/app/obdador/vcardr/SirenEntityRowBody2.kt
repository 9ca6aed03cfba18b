/*
 * Packs an entity with a title, an enabled flag, a snapshot and four callbacks into column content
 * of type (ColumnScope, Composer?, Int) -> Unit. Invoking it forwards the stored values to
 * sirenEntityRowBody2, then the scope, composer and int supplied by the caller.
 */
package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Same fields in the same order as SirenEntityRowBody, but forwards to sirenEntityRowBody2. The
 * two are not interchangeable despite matching constructors.
 */
internal class SirenEntityRowBody2(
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
        scope: ColumnScope,
        composer: Composer?,
        changed: Int,
    ) {
        // As in SirenEntityRowBody, onClick and onSelect are both (String) -> Unit, so the
        // compiler would not catch them being swapped.
        return sirenEntityRowBody2(
            entity,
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
