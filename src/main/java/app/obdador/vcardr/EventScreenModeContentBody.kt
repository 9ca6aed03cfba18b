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
    private val onShare: (Uri) -> Unit,
    private val snapshot: EventCardSnapshot,
    private val savedKey: EventProfileAssetsStore.SavedKey?,
    private val onImportKey: () -> Unit,
    private val onClearKey: () -> Unit,
    private val onToggleBrightness: () -> Unit,
    private val assetRootUrl: String,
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
        onShare,
        snapshot,
        savedKey,
        onImportKey,
        onClearKey,
        onToggleBrightness,
        assetRootUrl,
        scope,
        composer,
        changed,
    )
}
