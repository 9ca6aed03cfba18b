/*
 * Captures an action, its snapshot, a saved key, an enabled flag and three callbacks, and replays
 * them into sirenActionRowBody whenever it is invoked as a (Composer?, Int) -> Unit. The captured
 * changed value and the incoming force value are separate arguments and must stay in that order.
 */
package app.obdador.vcardr

import androidx.compose.runtime.Composer

internal class SirenActionRowBody(
    private val action: SirenAction,
    private val snapshot: EventCardSnapshot,
    private val key: EventProfileAssetsStore.SavedKey,
    private val isEnabled: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val onSubmit: (SirenAction) -> Unit,
    private val changed: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        return sirenActionRowBody(
            action,
            snapshot,
            key,
            isEnabled,
            onConfirm,
            onCancel,
            onSubmit,
            changed,
            composer,
            force,
        )
    }
}
