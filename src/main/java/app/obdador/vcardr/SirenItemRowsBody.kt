package app.obdador.vcardr

import androidx.compose.runtime.Composer

/**
 * items may be null while otherItems may not. Both are forwarded as given, so null handling
 * belongs to sirenItemRowsBody.
 */
internal class SirenItemRowsBody(
    private val items: List<EventItem>?,
    private val otherItems: List<EventItem>,
    private val isEnabled: Boolean,
    private val snapshot: EventCardSnapshot,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val onClick: (String) -> Unit,
    private val onValueChange: (SirenField) -> Unit,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        return sirenItemRowsBody(
            items,
            otherItems,
            isEnabled,
            snapshot,
            onSubmit,
            onClick,
            onValueChange,
            composer,
            changed,
        )
    }
}
