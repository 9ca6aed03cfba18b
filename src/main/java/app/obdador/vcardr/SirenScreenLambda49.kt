package app.obdador.vcardr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Unlike the Lambda26 and Lambda86 blocks, this one captures no title, so sirenScreenBlock49 takes
 * one fewer argument. Keep the order in sync.
 */
internal class SirenScreenLambda49(
    private val entity: SirenEntity,
    private val onClick: (String) -> Unit,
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
        return sirenScreenBlock49(
            entity,
            onClick,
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
