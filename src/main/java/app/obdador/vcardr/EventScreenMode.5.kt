package app.obdador.vcardr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Draws one Siren action as a surface holding its title, method, href, and its name, class,
// description and field values.
@Composable
private fun SirenInspectorAction(action: SirenAction) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = action.title ?: action.name,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The weighted spacer takes the row's spare width, pushing the method to the right
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = action.method,
                    fontFamily = FontFamily.Monospace,
                )
            }

            Text(
                text = action.href,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )

            // The header already shows the name when there is no title, so it is repeated here
            // only when a title hid it.
            if (action.title != null) {
                SirenInspectorValue("Name", action.name)
            }

            // No Class row appears when there are no classes; ["a", "b"] shows as "a, b".
            if (action.classes.isNotEmpty()) {
                SirenInspectorValue("Class", action.classes.joinToString(", "))
            }

            action.description?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            for (field in action.fields) {
                val title = field.title ?: field.name
                // A required field of type "text" shows "text, required"; an optional one shows
                // only its type.
                SirenInspectorValue(title, if (field.required) "${field.type}, required" else field.type)
            }
        }
    }
}
