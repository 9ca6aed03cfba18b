/*
 * Holds everything needed to draw content for a Siren entity: the entity, an EventProblem, editing
 * and enabled flags, a snapshot, a saved key, a title, a modifier, six callbacks and three
 * captured ints. As a (Composer?, Int) -> Unit it can be run later by a caller that supplies only
 * a composer and an int, and at that point all seventeen stored values go to
 * sirenScreenContentBody unchanged.
 */
package app.obdador.vcardr

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class SirenScreenContentBody(
    private val entity: SirenEntity,
    private val problem: EventProblem,
    private val isEditable: Boolean,
    private val isEnabled: Boolean,
    private val onValueChange: (SirenField) -> Unit,
    private val onSubmit: (SirenAction, Map<String, Any?>) -> Unit,
    private val onSelect: (String) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val key: EventProfileAssetsStore.SavedKey,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val title: String,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Composer?, Int) -> Unit {
    /**
     * onDismiss, onConfirm and onCancel are all () -> Unit, and changed, changed1 and changed2 are
     * all Int, so mixing up any of them in the call below compiles without error.
     */
    override fun invoke(
        composer: Composer?,
        force: Int,
    ) {
        // Order must match sirenScreenContentBody: captured values first, then the caller's
        // composer and int.
        return sirenScreenContentBody(
            entity,
            problem,
            isEditable,
            isEnabled,
            onValueChange,
            onSubmit,
            onSelect,
            snapshot,
            key,
            onDismiss,
            onConfirm,
            onCancel,
            title,
            modifier,
            changed,
            changed1,
            changed2,
            composer,
            force,
        )
    }
}
