package app.obdador.vcardr

import android.net.Uri

/**
 * Holds everything eventScreenModeLambda26 needs so Compose can call it as BoxScope content.
 */
@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
class EventScreenModeLambda26(
    private val state: app.obdador.vcardr.EventScreenState,
    private val controller: app.obdador.vcardr.EventScreenController,
    private val onSelect: (Uri) -> Unit,
    private val snapshot: app.obdador.vcardr.EventCardSnapshot,
    private val key: app.obdador.vcardr.EventProfileAssetsStore.SavedKey?,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val label: String,
) : Function3<androidx.compose.foundation.layout.BoxScope, androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * Captured values go first in declaration order, then scope, Composer and the int, matching
     * eventScreenModeLambda26's parameters.
     */
    override operator fun invoke(
        p1: androidx.compose.foundation.layout.BoxScope,
        p2: androidx.compose.runtime.Composer,
        p3: Int,
    ): Unit = eventScreenModeLambda26(
        state,
        controller,
        onSelect,
        snapshot,
        key,
        onPrimary,
        onSecondary,
        onTertiary,
        label,
        p1,
        p2,
        p3,
    )
}
