/*
 * Bundles ten values for a form-style action view and exposes them as a (Composer?, Int) -> Unit,
 * so a caller holding only a composer and an int can run it later. Each invoke passes the captured
 * values to sirenActionFormBody in constructor order, then the composer and the int it received.
 */
package app.obdador.vcardr

import androidx.compose.runtime.Composer

internal class SirenActionFormBody(
    private val action: SirenAction,
    private val isEnabled: Boolean,
    private val onClick: (String) -> Unit,
    private val onValueChange: (SirenField) -> Unit,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val isActive: Boolean,
    private val isVisible: Boolean,
    private val changed: Int,
    private val changed1: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        return sirenActionFormBody(
            action,
            isEnabled,
            onClick,
            onValueChange,
            onSubmit,
            snapshot,
            isActive,
            isVisible,
            changed,
            changed1,
            composer,
            force,
        )
    }
}
