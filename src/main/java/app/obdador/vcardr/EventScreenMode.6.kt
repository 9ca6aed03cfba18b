package app.obdador.vcardr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun SirenInspectorLink(link: SirenLink) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(link.title ?: link.rel.joinToString(", "), style = MaterialTheme.typography.titleSmall)
            Text(link.href, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // Rel gets its own row only when a title exists, because without one the heading
            // already shows the rel list.
            if (link.title != null) SirenInspectorValue("Rel", link.rel.joinToString(", "))
            if (link.classes.isNotEmpty()) SirenInspectorValue("Class", link.classes.joinToString(", "))
            link.type?.let { SirenInspectorValue("Type", it) }
        }
    }
}

/**
 * Objects and arrays are pretty-printed with a two-space indent; any other value uses toString,
 * and null becomes "null" without reaching EventSiren.jsonValue.
 */
private fun sirenDebugValue(value: Any?): String =
    when (val json = value?.let(EventSiren::jsonValue)) {
        is JSONObject -> json.toString(2)
        is JSONArray -> json.toString(2)
        else -> value?.toString() ?: "null"
    }

// Caps the debug text at 512 characters, marking a cut with an ellipsis.
private fun sirenStructuredDebugValue(value: Any?): String {
    val debug = sirenDebugValue(value)
    // A 600-character text comes back as 513 characters: the first 512 plus the ellipsis.
    return if (debug.length <= 512) debug else debug.take(512) + "…"
}
