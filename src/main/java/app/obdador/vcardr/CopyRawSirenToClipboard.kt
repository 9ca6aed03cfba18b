package app.obdador.vcardr

import android.content.ClipData

@Suppress("KotlinFunctionalExpressionCanBeConvertedToFunctionReference")
internal suspend fun copyRawSirenToClipboard(
    clipboard: androidx.compose.ui.platform.Clipboard,
    text: String,
): Unit {
    // setClipEntry suspends, hence suspend here; the "Raw SIREN" label describes the clip, only
    // text is pasted.
    clipboard.setClipEntry(
        clipEntry = androidx.compose.ui.platform.ClipEntry(
            ClipData.newPlainText("Raw SIREN", text),
        ),
    )
}
