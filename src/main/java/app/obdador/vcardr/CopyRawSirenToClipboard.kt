/*
 * Copies the given text to the Compose clipboard as a plain-text clip, suspending until it is set.
 */
package app.obdador.vcardr

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyRawSirenToClipboard(
    clipboard: Clipboard,
    text: String,
): Unit {
    clipboard.setClipEntry(
        clipEntry = ClipEntry(
            ClipData.newPlainText("Raw SIREN", text),
        ),
    )
}
