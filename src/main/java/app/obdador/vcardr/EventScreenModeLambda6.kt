package app.obdador.vcardr

import android.net.Uri

/**
 * Captures the controller, callbacks and a mutable SirenAction holder so the composable body runs
 * with the Composer Compose supplies.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
class EventScreenModeLambda6(
    private val controller: app.obdador.vcardr.EventScreenController,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val stateHolder: androidx.compose.runtime.MutableState<app.obdador.vcardr.SirenAction?>,
    private val link: app.obdador.vcardr.SirenLink,
    private val state: app.obdador.vcardr.EventScreenState,
    private val onSelect: (Uri) -> Unit,
    private val snapshot: app.obdador.vcardr.EventCardSnapshot,
    private val key: app.obdador.vcardr.EventProfileAssetsStore.SavedKey?,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val subtitle: String?,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * Captured values first, in declaration order, then Composer and int; eventScreenModeLambda6
     * must keep this parameter order.
     */
    override operator fun invoke(p1: androidx.compose.runtime.Composer, p2: Int): Unit =
        eventScreenModeLambda6(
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
            p1,
            p2,
        )
}
