package app.obdador.vcardr

import android.content.ClipData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun rawSirenDialogCopy(
    scope: CoroutineScope,
    clipboard: Clipboard,
    rawSirenText: String,
) {
    // setClipEntry suspends, so the copy runs in scope and may finish after this function returns.
    scope.launch {
        clipboard.setClipEntry(
            ClipEntry(
                ClipData.newPlainText("Raw Siren JSON", rawSirenText),
            ),
        )
    }
}

@Composable
private fun SirenInspectorProperty(row: SirenInspectorPropertyRow) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SirenInspectorValue(
            label = row.path,
            value = sirenStructuredDebugValue(row.value),
        )
        // The colour sample is shown only for rows that carry an RGBA value.
        row.colourRgba?.let { rgba ->
            Text(
                text = "Sample",
                modifier = Modifier.testTag("sirenColorSample-${row.path}"),
                color = rgba.toComposeColor(),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // materialIcon() is null when row.icon is null, its system is not "material-symbol", or
        // its name is not mapped, so the preview only appears for known icons.
        row.icon.materialIcon()?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = "${row.icon?.name} icon preview",
                modifier = Modifier.testTag("sirenIconSample-${row.path}"),
            )
        }
    }
}

// Moves the alpha byte of a packed RGBA value to the front (ARGB) for Compose.
private fun Long.toComposeColor(): Color = Color(((this and 0xFFL) shl 24) or (this ushr 8))

private fun SirenPresentationIcon?.materialIcon(): ImageVector? =
    when {
        this == null -> null
        // Only "material-symbol" icons are matched; a "group" name from any other system gets no
        // preview.
        system != "material-symbol" -> null
        name == "group" -> Icons.Default.Group
        name == "wifi_off" -> Icons.Default.WifiOff
        else -> null
    }

@Composable
private fun SirenInspectorHeading(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun SirenInspectorValue(
    label: String,
    value: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
