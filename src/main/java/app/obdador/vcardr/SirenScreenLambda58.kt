package app.obdador.vcardr

import androidx.compose.runtime.Composer

/**
 * items may be null while otherItems may not. Both are forwarded as given, so null handling
 * belongs to sirenScreenBlock58.
 */
internal class SirenScreenLambda58(
    private val items: List<EventItem>?,
    private val otherItems: List<EventItem>,
    private val isEnabled: Boolean,
    private val snapshot: EventCardSnapshot,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val onClick: (String) -> Unit,
    private val onValueChange: (SirenField) -> Unit,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        return sirenScreenBlock58(
            items,
            otherItems,
            isEnabled,
            snapshot,
            onSubmit,
            onClick,
            onValueChange,
            p1,
            p2,
        )
    }
}
