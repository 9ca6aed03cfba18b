package app.obdador.vcardr

import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Captures the controller, callbacks and a mutable SirenAction holder so the composable body runs
 * with the Composer Compose supplies.
 */
class EventScreenTopBarBody(
    private val controller: EventScreenController,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val stateHolder: MutableState<SirenAction?>,
    private val link: SirenLink,
    private val state: EventScreenState,
    private val onSelect: (Uri) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val key: EventProfileAssetsStore.SavedKey?,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val subtitle: String?,
) : (Composer, Int) -> Unit {
    /**
     * Captured values first, in declaration order, then Composer and int; eventScreenTopBarBody
     * must keep this parameter order.
     */
    override operator fun invoke(composer: Composer, changed: Int): Unit =
        eventScreenTopBarBody(
            controller,
            title,
            onDismiss,
            stateHolder,
            link,
            state,
            onSelect,
            snapshot,
            key,
            onPrimary,
            onSecondary,
            onTertiary,
            subtitle,
            composer,
            changed,
        )
}
