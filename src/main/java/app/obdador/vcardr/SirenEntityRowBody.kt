/*
 * Stores an entity, a title, an enabled flag, a snapshot and four callbacks so they can be run
 * later as column content. All fields are private vals, so every invoke reuses the same
 * constructor values, and showing different data needs a new instance.
 */
package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Column content block. The caller's ColumnScope, composer and int are appended after the captured
 * values when forwarding to sirenEntityRowBody.
 */
internal class SirenEntityRowBody(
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
        // onClick and onSelect share the type (String) -> Unit, so swapping them here would still
        // compile but would hand each callback to the other's parameter.
        return sirenEntityRowBody(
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
