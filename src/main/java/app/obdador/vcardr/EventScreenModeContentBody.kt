package app.obdador.vcardr

import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

/**
 * Holds everything eventScreenModeContentBody needs so Compose can call it as BoxScope content.
 */
class EventScreenModeContentBody(
    private val state: EventScreenState,
    private val controller: EventScreenController,
    private val onSelect: (Uri) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val key: EventProfileAssetsStore.SavedKey?,
    private val onPrimary: () -> Unit,
    private val onSecondary: () -> Unit,
    private val onTertiary: () -> Unit,
    private val label: String,
) : (BoxScope, Composer, Int) -> Unit {
    /**
     * Captured values go first in declaration order, then scope, Composer and the int, matching
     * eventScreenModeContentBody's parameters.
     */
    override operator fun invoke(
        scope: BoxScope,
        composer: Composer,
        changed: Int,
    ): Unit = eventScreenModeContentBody(
        state,
        controller,
        onSelect,
        snapshot,
        key,
        onPrimary,
        onSecondary,
        onTertiary,
        label,
        scope,
        composer,
        changed,
    )
}
