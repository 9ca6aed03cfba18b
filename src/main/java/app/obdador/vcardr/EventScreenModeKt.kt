package app.obdador.vcardr

import android.content.ClipData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

// Raw Siren inspector dialog. It draws the current entity's title, its structured fields
// and the pretty-printed raw JSON, and it lets the user step into child entities and back out.
@Composable
private fun RawSirenDialog(
    entity: SirenEntity,
    onClose: () -> Unit
) {
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    // Navigation stack of entities; the last one is the entity being shown.
    val path = remember(entity) { mutableStateListOf(entity) }
    // The stack is never empty, because the back button only pops while more than one entry
    // remains, so last() cannot throw here.
    val current = path.last()
    // Recomputed for whichever entity is on top, so Copy and the Raw section show the current
    // depth's JSON rather than the root's.
    val source = EventSiren.toPrettyJson(current)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Hidden at the root so the first entry can never be removed.
                    if (path.size > 1) {
                        IconButton(
                            onClick = { path.removeAt(path.lastIndex) },
                            modifier = Modifier.testTag("sirenInspectorBack")
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    }
                    Text(
                        text = if (path.size == 1) "SIREN" else current.title ?: "SIREN Entity",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                clipboard.setClipEntry(
                                    ClipEntry(ClipData.newPlainText("SIREN JSON", source))
                                )
                            }
                        }
                    ) {
                        Text("Copy")
                    }
                    TextButton(onClick = onClose) {
                        Text("Close")
                    }
                }
                // Weight lets only this body scroll, while the header row with Back, Copy and
                // Close stays in view.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("sirenDepth-${path.lastIndex}"),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Structured",
                        style = MaterialTheme.typography.titleMedium
                    )
                    current.title?.let { SirenInspectorValue(label = "Title", value = it) }
                    if (current.classes.isNotEmpty()) {
                        SirenInspectorValue(
                            label = "Class",
                            value = current.classes.joinToString(", ")
                        )
                    }
                    if (current.rel.isNotEmpty()) {
                        SirenInspectorValue(label = "Rel", value = current.rel.joinToString(", "))
                    }
                    if (current.properties.isNotEmpty()) {
                        SirenInspectorHeading(text = "Properties")
                        sirenInspectorPropertyRows(current.properties).forEach { row ->
                            SirenInspectorProperty(row)
                        }
                    }
                    if (current.entities.isNotEmpty()) {
                        SirenInspectorHeading(text = "Entities")
                        current.entities.forEachIndexed { index, child ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { path.add(child) }
                                    .testTag("sirenEntity-$index"),
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Column(
                                    modifier = Modifier.padding(12.dp)
                                ) {
                                    // Falls back from title to the first class, then to "Entity",
                                    // so every card has a heading.
                                    Text(
                                        text = child.title
                                            ?: child.classes.firstOrNull()
                                            ?: "Entity",
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    // Empty parts are dropped so no stray separator appears. For
                                    // example, classes ["order", "item"] with no rel gives "order,
                                    // item", and class ["order"] with rel ["self"] gives "order ·
                                    // self".
                                    val summary = listOf(
                                        child.classes.joinToString(", "),
                                        child.rel.joinToString(", ")
                                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                                    if (summary.isNotEmpty()) {
                                        Text(
                                            text = summary,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    if (current.actions.isNotEmpty()) {
                        SirenInspectorHeading(text = "Actions")
                        current.actions.forEach { action ->
                            SirenInspectorAction(action)
                        }
                    }
                    if (current.links.isNotEmpty()) {
                        SirenInspectorHeading(text = "Links")
                        current.links.forEach { link ->
                            SirenInspectorLink(link)
                        }
                    }
                    HorizontalDivider()
                    Text(
                        text = "Raw",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Lets the user select and copy part of the raw JSON instead of all of it.
                    SelectionContainer {
                        // Horizontal scrolling gives the text unbounded width, so long JSON lines
                        // stay on one line instead of wrapping.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = source,
                                modifier = Modifier.testTag("rawSirenJSON"),
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
