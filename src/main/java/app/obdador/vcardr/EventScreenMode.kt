/*
 * Builds the event screen in Compose from an EventScreenController's state. EventScreenMode reads
 * that state and derives a toolbar title and branding from it. It ties pausing and resuming of
 * updates to the screen's lifetime, then passes everything to EventScreenContent, which lays out
 * the top bar and a pull-to-refresh body that EventScreenModeContent fills per state. Back
 * navigation first asks the controller to step back and calls the exit callback only when it
 * declines. In debug builds a saveable boolean owned by EventScreenMode opens an inspector dialog
 * that shows the controller's debug entity as structured fields and pretty JSON.
 */
package app.obdador.vcardr

import android.content.ClipData
import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Composable entry point for the event screen: it keeps the raw-siren toggle, refreshes an
// idle controller, picks a title and branding from the current state, and hands the content over.
@Composable
fun EventScreenMode(
    controller: EventScreenController,
    snapshot: EventCardSnapshot?,
    savedKey: EventProfileAssetsStore.SavedKey?,
    onExit: () -> Unit,
    onShare: (cacheUrl: String) -> Unit,
    onImportKey: () -> Unit,
    onClearKey: () -> Unit,
    onToggleBrightness: () -> Unit,
    assetRootUrl: String = "https://cards.example/events",
) {
    // Whether the raw Siren view is showing. Local UI state only.
    val showingRawSiren = rememberSaveable { mutableStateOf(false) }

    // On first entry, refresh the controller once if it is still idle.
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the composable enters composition. It skips the
        // refresh when the controller already holds a non-idle state, so returning to a screen
        // that has loaded does not reload it.
        if (controller.state == EventScreenState.Idle) controller.refresh()
    }

    // The same state value feeds the title, the branding and the body below, so all three describe
    // one state within a single composition pass.
    val current = controller.state
    // Only Ready and Discovering carry a title. Every other state, and a null title in either of
    // those, falls back to the literal "Events".
    val toolbarTitle = when (current) {
        is EventScreenState.Ready -> current.entity.title
        is EventScreenState.Discovering -> current.draft.title
        else -> null
    } ?: "Events"

    // DisposableEffect needs a disposal result, and PauseUpdatesOnDispose supplies it. Because the
    // effect is keyed on the controller, swapping in a new controller disposes the old effect
    // before a new one starts.
    DisposableEffect(controller) { PauseUpdatesOnDispose(controller) }
    // A live screen shown again (after back() or on re-entry) resumes its updates stream.
    LaunchedEffect(controller, current) { if ((current as? EventScreenState.Ready)?.stale == false) ResumeUpdatesAction(controller)() }

    // Branding comes from the "event-branding" child once ready; while discovering it is
    // taken from the recovery, then the progress, then the draft. Other states get none.
    val branding = when (current) {
        is EventScreenState.Ready ->
            current.entity.entities.firstOrNull { it.hasClass("event-branding") }
                ?.eventBrandingOrNull()
        is EventScreenState.Discovering ->
            current.recovery?.eventBrandingDeepOrNull()
                ?: current.progress?.eventBrandingDeepOrNull()
                ?: current.draft.eventBrandingDeepOrNull()
        else -> null
    }
    // A null link here hides the collection button in the top bar, because EventScreenContent only
    // adds it inside collection?.let.
    val collection = controller.currentEntity?.link("collection")

    // Everything under this call composes within the theme built from branding. A null branding is
    // passed through unchanged.
    EventBrandingTheme(branding) {
        // The publish form fills my profile from the card snapshot, when one is present.
        EventScreenContent(
            controller = controller,
            state = current,
            collection = collection,
            title = toolbarTitle,
            onExit = onExit,
            showingRawSiren = showingRawSiren,
            snapshot = snapshot,
            savedKey = savedKey,
            onShare = onShare,
            onImportKey = onImportKey,
            onClearKey = onClearKey,
            onToggleBrightness = onToggleBrightness,
            assetRootUrl = assetRootUrl,
        )
    }
}

/**
 * Back arrow with a localised description, shared by the Scaffold top bar and the
 * eventScreenTopBarBody wrapper.
 */
@Composable
private fun eventScreenNavIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.event_back)
    )
}

/**
 * Writing the MutableState value makes any composable that read it recompose, which is how the
 * debug dialog opens and closes.
 */
private fun setRawSirenShown(showingRawSiren: MutableState<Boolean>, shown: Boolean) {
    showingRawSiren.value = shown
}

/**
 * Reading the value here, during composition, subscribes EventScreenContent to later changes of
 * the flag.
 */
private fun isRawSirenShown(showingRawSiren: MutableState<Boolean>): Boolean = showingRawSiren.value

/**
 * Fixed label for the debug-only action that opens the raw inspector.
 */
@Composable
private fun eventScreenDebugLabel() {
    Text("SIREN")
}

/**
 * Localised label for the collection action, also reused by eventScreenTopBarBody.
 */
@Composable
private fun eventScreenCollectionLabel() {
    Text(stringResource(R.string.event_your_events))
}

// Scaffold with the top bar, the pull-to-refresh body and, in debug builds,
// the raw Siren dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventScreenContent(
    controller: EventScreenController,
    title: String,
    collection: SirenLink?,
    state: EventScreenState,
    snapshot: EventCardSnapshot?,
    savedKey: EventProfileAssetsStore.SavedKey?,
    assetRootUrl: String,
    onExit: () -> Unit,
    onShare: (String) -> Unit,
    onImportKey: () -> Unit,
    onClearKey: () -> Unit,
    onToggleBrightness: () -> Unit,
    showingRawSiren: MutableState<Boolean>
) {
    // The Scaffold's content lambda receives padding for the top bar, and the pull-to-refresh box
    // applies it so the body is not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(
                        onClick = remember(controller, onExit) {
                            {
                                // back() returning false means the controller had nothing to step
                                // back to, so only then does the screen leave. The remember keys
                                // on controller and onExit keep one lambda instance until either
                                // changes.
                                if (!controller.back()) {
                                    onExit()
                                }
                            }
                        }
                    ) {
                        // Drawn inside the IconButton, which provides the touch target and the
                        // click handling.
                        eventScreenNavIcon()
                    }
                },
                actions = {
                    if (BuildConfig.DEBUG && controller.debugEntity != null) {
                        // Shown only when both conditions hold: a debug build and a non-null debug
                        // entity. In release builds the button and the dialog below are never
                        // composed.
                        TextButton(
                            onClick = remember(showingRawSiren) {
                                { setRawSirenShown(showingRawSiren, true) }
                            }
                        ) {
                            // Pressing the button only sets the flag. The dialog itself is
                            // composed after the Scaffold, outside this top bar.
                            eventScreenDebugLabel()
                        }
                    }
                    collection?.let { collectionLink ->
                        TextButton(
                            onClick = remember(controller, collectionLink) {
                                { controller.openCollection(collectionLink) }
                            }
                        ) { eventScreenCollectionLabel() }
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = controller.isBusy,
            onRefresh = remember(controller) { controller::refresh },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("eventPullToRefresh")
        ) {
            // The body runs inside the PullToRefreshBox's BoxScope, which EventScreenModeContent
            // needs as its receiver. Its refresh indicator follows controller.isBusy, so any busy
            // period shows it, not only pulls.
            EventScreenModeContent(
                state = state,
                controller = controller,
                snapshot = snapshot,
                savedKey = savedKey,
                assetRootUrl = assetRootUrl,
                onShare = onShare,
                onImportKey = onImportKey,
                onClearKey = onClearKey,
                onToggleBrightness = onToggleBrightness
            )
        }
    }

    // The flag can stay true while debugEntity is null, in which case nothing is drawn. If an
    // entity appears later, the dialog shows again without another tap.
    if (BuildConfig.DEBUG && isRawSirenShown(showingRawSiren)) {
        // The dialog's close handler clears the flag. Dismissing by back press or by tapping
        // outside goes through the same onClose.
        controller.debugEntity?.let { entity ->
            RawSirenDialog(
                entity = entity,
                onClose = remember(showingRawSiren) { { setRawSirenShown(showingRawSiren, false) } }
            )
        }
    }
}

// Renders the event screen body for each state (idle or loading progress,
// the ready siren view, the discovery progress, and the failure message with a retry button).
@Composable
internal fun BoxScope.EventScreenModeContent(
  state: EventScreenState,
  controller: EventScreenController,
  onShare: (String) -> Unit,
  snapshot: EventCardSnapshot?,
  savedKey: EventProfileAssetsStore.SavedKey?,
  onImportKey: () -> Unit,
  onClearKey: () -> Unit,
  onToggleBrightness: () -> Unit,
  assetRootUrl: String,
) {
  // Each state branch fills the whole box. Only Ready and Discovering pass the controller's
  // methods on as callbacks.
  when (state) {
    // Idle and Loading share one view: an indeterminate progress bar pinned to the top.
    EventScreenState.Idle,
    EventScreenState.Loading,
    -> Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    is EventScreenState.Ready ->
      SirenScreenContent(
        entity = state.entity,
        problem = state.problem,
        stale = state.stale,
        busy = controller.isBusy,
        onFollowLink = remember(controller) { controller::open },
        onRefresh = remember(controller) { controller::refresh },
        onShare = onShare,
        snapshot = snapshot,
        savedKey = savedKey,
        onImportKey = onImportKey,
        onClearKey = onClearKey,
        onToggleBrightness = onToggleBrightness,
        assetRootUrl = assetRootUrl,
        onSubmit = remember(controller) { controller::submit },
      )

    is EventScreenState.Discovering ->
      EventDiscoveryProgress(
        entity = state.recovery ?: state.progress ?: state.draft,
        recovery = state.recovery,
        reconnecting = state.reconnecting,
        busy = controller.isBusy,
        onSubmit = remember(controller) { controller::submit },
        onRetry = remember(controller) { controller::refresh },
        submitProblem = controller.problem,
        snapshot = snapshot,
        assetRootUrl = assetRootUrl,
      )

    is EventScreenState.Failed ->
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Wrapping the title and detail in a selection container lets the user select and copy the
        // error text.
        SelectionContainer {
          // Text is start-aligned inside this column, even though the outer column centres its
          // children horizontally.
          Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // With no problem object, or one without a title, a fixed message is shown in the
            // error colour.
            Text(
              state.problem?.title ?: "Events are currently unavailable.",
              color = MaterialTheme.colorScheme.error,
            )
            // The detail line is added only when a problem with a non-null detail exists.
            state.problem?.detail?.let {
              Text(it)
            }
          }
        }
        // The retry button calls the same refresh as pull-to-refresh. It is disabled while the
        // controller is busy, so a tap cannot start a second refresh.
        Button(
          onClick = remember(controller) { controller::refresh },
          enabled = !controller.isBusy,
        ) {
          // The label is a literal, unlike the localised strings used in the top bar.
          Text("Retry")
        }
      }
  }
}

/**
 * Copies the given text to the clipboard as a plain-text clip labelled "Raw Siren JSON".
 * Clipboard.setClipEntry suspends, so the call runs in a coroutine launched on the supplied scope.
 */
private fun rawSirenDialogCopy(
    scope: CoroutineScope,
    clipboard: Clipboard,
    rawSirenText: String,
) {
    // The launch returns at once, so the copy finishes after this function returns.
    scope.launch {
        // The clip label is metadata for the clipboard; the pasted content is rawSirenText.
        clipboard.setClipEntry(
            ClipEntry(
                ClipData.newPlainText("Raw Siren JSON", rawSirenText),
            ),
        )
    }
}

@Composable
private fun SirenInspectorProperty(row: SirenInspectorPropertyRow) {
    // One inspector row: a path and value pair, followed by optional colour and icon previews.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The value passes through the 512-character cap, so long nested JSON is cut off here.
        SirenInspectorValue(
            label = row.path,
            value = sirenStructuredDebugValue(row.value),
        )
        // A colour sample appears only when the row carries an RGBA value. Its test tag includes
        // the row path so each sample can be told apart.
        row.colourRgba?.let { rgba ->
            Text(
                text = "Sample",
                modifier = Modifier.testTag("sirenColorSample-${row.path}"),
                color = rgba.toComposeColor(),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // An icon preview appears only when materialIcon maps the row's icon. Any other icon shows
        // nothing.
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
internal fun Long.toComposeColor(): Color = Color(((this and 0xFFL) shl 24) or (this ushr 8))

/**
 * Maps a presentation icon to a bundled Material vector. Only the "material-symbol" system with
 * the names "group" or "wifi_off" returns a vector; a null receiver, any other system and any
 * other name give null.
 */
internal fun SirenPresentationIcon?.materialIcon(): ImageVector? =
    when {
        this == null -> null
        system != "material-symbol" -> null
        name == "group" -> Icons.Default.Group
        name == "wifi_off" -> Icons.Default.WifiOff
        else -> null
    }

/**
 * Section header used for the Properties, Entities, Actions and Links groups in the inspector.
 */
@Composable
private fun SirenInspectorHeading(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Label above value, stacked, full width. Used for every labelled field in the inspector.
 */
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

// Draws one Siren action as a surface holding its title, method, href, and its name, class,
// description and field values.
@Composable
private fun SirenInspectorAction(action: SirenAction) {
    // Each action gets its own surface, so several actions in a list stay visually separate.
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
            // The weighted spacer pushes the method to the row's end. When the action has no
            // title, its name sits on the left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Falls back to the action's name when there is no title.
                Text(
                    text = action.title ?: action.name,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only Row and Column provide Modifier.weight; here it takes all remaining width.
                Spacer(modifier = Modifier.weight(1f))
                // Shown exactly as stored, in monospace, with no case change.
                Text(
                    text = action.method,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // Target URL shown in small monospace so that long hrefs stay readable.
            Text(
                text = action.href,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )

            // The name gets its own line only when a title took the heading spot, so it is never
            // shown twice.
            if (action.title != null) {
                SirenInspectorValue("Name", action.name)
            }

            // Several classes are joined by commas; an empty list adds no row.
            if (action.classes.isNotEmpty()) {
                SirenInspectorValue("Class", action.classes.joinToString(", "))
            }

            // The description is shown as plain small text without a label.
            action.description?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // One row per field, in the order the action lists them.
            for (field in action.fields) {
                // Each field is labelled by its title if present, otherwise by its name.
                val title = field.title ?: field.name
                // A required field of type "text" reads "text, required"; an optional one reads
                // just "text".
                SirenInspectorValue(title, if (field.required) "${field.type}, required" else field.type)
            }
        }
    }
}

@Composable
private fun SirenInspectorLink(link: SirenLink) {
    // Same surface styling as actions, so links and actions look alike.
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = MaterialTheme.shapes.medium,
    ) {
        // Padding sits inside fillMaxWidth, so the padded area spans the whole width.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Without a title, the rels are joined as the heading. For example, rel
            // ["self","next"] becomes "self, next".
            Text(link.title ?: link.rel.joinToString(", "), style = MaterialTheme.typography.titleSmall)
            // The href is always shown, in small monospace.
            Text(link.href, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // The Rel row appears only when a title replaced the rels in the heading.
            if (link.title != null) SirenInspectorValue("Rel", link.rel.joinToString(", "))
            // Shown only for links that carry at least one class.
            if (link.classes.isNotEmpty()) SirenInspectorValue("Class", link.classes.joinToString(", "))
            // Only a non-null media type adds a row.
            link.type?.let { SirenInspectorValue("Type", it) }
        }
    }
}

/**
 * Values that EventSiren.jsonValue turns into a JSONObject or JSONArray are printed with two-space
 * indentation. Anything else uses toString, and a null value becomes the text "null".
 */
private fun sirenDebugValue(value: Any?): String =
    when (val json = value?.let(EventSiren::jsonValue)) {
        is JSONObject -> json.toString(2)
        is JSONArray -> json.toString(2)
        else -> value?.toString() ?: "null"
    }

// Caps the debug text at 512 characters, marking a cut with an ellipsis.
private fun sirenStructuredDebugValue(value: Any?): String {
    // Formats first, then caps, so indentation counts toward the 512-character limit.
    val debug = sirenDebugValue(value)
    // A 600-character result becomes its first 512 characters plus "…", 513 in all. A result of
    // exactly 512 passes unchanged.
    return if (debug.length <= 512) debug else debug.take(512) + "…"
}

// Raw Siren inspector dialog. It draws the current entity's title, its structured fields
// and the pretty-printed raw JSON, and it lets the user step into child entities and back out.
@Composable
internal fun RawSirenDialog(
    entity: SirenEntity,
    onClose: () -> Unit
) {
    // The clipboard is read from the composition locals at the dialog's call site.
    val clipboard = LocalClipboard.current
    // This scope is tied to the dialog's composition, so a copy still pending when the dialog
    // leaves composition is cancelled.
    val coroutineScope = rememberCoroutineScope()
    // Navigation stack of entities; the last one is the entity being shown.
    val path = remember(entity) { mutableStateListOf(entity) }
    // The stack starts with one item, and items are removed only while it holds more than one, so
    // last() always finds an entity.
    val current = path.last()
    // Re-rendered for the entity on top of the stack, so Copy and the raw view show the child
    // being browsed, not the root.
    val source = EventSiren.toPrettyJson(current)
    // Turning off the platform's default width lets the surface fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The surface supplies the background, because the Dialog draws none of its own.
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // Header row: an optional back arrow, a title, a spacer, then Copy and Close.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back arrow appears only below the root. Each press removes one level.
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
                    // The root is always titled "SIREN". A child shows its own title, or "SIREN
                    // Entity" when it has none.
                    Text(
                        text = if (path.size == 1) "SIREN" else current.title ?: "SIREN Entity",
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The weighted spacer pushes Copy and Close to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Copies the current entity's pretty JSON under the clip label "SIREN JSON".
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                clipboard.setClipEntry(
                                    ClipEntry(ClipData.newPlainText("SIREN JSON", source))
                                )
                            }
                        }
                    ) {
                        // Label for the copy action.
                        Text("Copy")
                    }
                    // Close uses the same onClose as a dismiss request, which the caller handles.
                    TextButton(onClick = onClose) {
                        // Label for the close action.
                        Text("Close")
                    }
                }
                // weight(1f) gives the scrolling area all the height left below the header. The
                // tag carries the depth: 0 at the root, 1 after opening one child.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("sirenDepth-${path.lastIndex}"),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Heading for the parsed view, shown above the raw JSON.
                    Text(
                        text = "Structured",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Each of the following rows is omitted when its source is null or empty.
                    current.title?.let { SirenInspectorValue(label = "Title", value = it) }
                    // Several classes are joined with commas on one row.
                    if (current.classes.isNotEmpty()) {
                        SirenInspectorValue(
                            label = "Class",
                            value = current.classes.joinToString(", ")
                        )
                    }
                    // Rel is shown only for entities that carry a rel, which a root normally
                    // lacks.
                    if (current.rel.isNotEmpty()) {
                        SirenInspectorValue(label = "Rel", value = current.rel.joinToString(", "))
                    }
                    // Properties become rows through sirenInspectorPropertyRows, each drawn with
                    // previews where present.
                    if (current.properties.isNotEmpty()) {
                        // The heading is added only when there is at least one property.
                        SirenInspectorHeading(text = "Properties")
                        sirenInspectorPropertyRows(current.properties).forEach { row ->
                            SirenInspectorProperty(row)
                        }
                    }
                    // Each child is a tappable card. Tapping pushes it onto the stack, which
                    // recomposes the dialog with that child as current.
                    if (current.entities.isNotEmpty()) {
                        // The heading is added only when there is at least one child.
                        SirenInspectorHeading(text = "Entities")
                        // The test tag uses the child's position in the list, counting from 0.
                        current.entities.forEachIndexed { index, child ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { path.add(child) }
                                    .testTag("sirenEntity-$index"),
                                shape = MaterialTheme.shapes.medium,
                                color = MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                // Card body: a label line and an optional summary line.
                                Column(
                                    modifier = Modifier.padding(12.dp)
                                ) {
                                    // The label falls back from the title, to the first class, to
                                    // "Entity".
                                    Text(
                                        text = child.title
                                            ?: child.classes.firstOrNull()
                                            ?: "Entity",
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    // Empty parts are dropped before joining. Classes
                                    // ["event","item"] with no rel give "event, item"; with rel
                                    // ["item"] as well, they give "event, item · item".
                                    val summary = listOf(
                                        child.classes.joinToString(", "),
                                        child.rel.joinToString(", ")
                                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                                    // A child with neither classes nor rel shows only its label.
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
                    // Actions are drawn in list order, each as its own card.
                    if (current.actions.isNotEmpty()) {
                        // The heading is added only when there is at least one action.
                        SirenInspectorHeading(text = "Actions")
                        current.actions.forEach { action ->
                            SirenInspectorAction(action)
                        }
                    }
                    // Links are drawn in list order, each as its own card.
                    if (current.links.isNotEmpty()) {
                        // The heading is added only when there is at least one link.
                        SirenInspectorHeading(text = "Links")
                        current.links.forEach { link ->
                            SirenInspectorLink(link)
                        }
                    }
                    // The divider separates the parsed view above from the raw text below.
                    HorizontalDivider()
                    // Heading for the raw JSON section.
                    Text(
                        text = "Raw",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The raw JSON can be selected and copied, and it scrolls sideways so long
                    // lines are not wrapped.
                    SelectionContainer {
                        // The horizontal scroll sits inside the vertical scroll of the outer
                        // column, so both directions work.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The same source string that Copy puts on the clipboard.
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

// The compiled lambda bodies EventScreenTopBarBody and EventScreenModeContentBody hand the given
// Composer to the Scaffold's top bar and to its pull-to-refresh body.
@OptIn(ExperimentalMaterial3Api::class)
internal fun eventScreenTopBarBody(
    controller: EventScreenController, title: String, onDismiss: () -> Unit, stateHolder: MutableState<SirenAction?>,
    link: SirenLink, state: EventScreenState, onSelect: (Uri) -> Unit, snapshot: EventCardSnapshot,
    key: EventProfileAssetsStore.SavedKey?, onPrimary: () -> Unit, onSecondary: () -> Unit, onTertiary: () -> Unit,
    subtitle: String?, composer: Composer, changed: Int,
) {
    // Builds a top bar like the one in EventScreenContent, but the collection action is always
    // present and there is no debug action.
    val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = { if (!controller.back()) onDismiss() }) { eventScreenNavIcon() } },
            actions = { TextButton(onClick = { controller.openCollection(link) }) { eventScreenCollectionLabel() } },
        )
    }
    // Calls the composable lambda directly as a plain function taking the Composer and the change
    // mask, so a caller outside a composable can run it within its own composition.
    @Suppress("UNCHECKED_CAST")
    (topBar as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Adapts a Uri share callback to the String callback that EventScreenModeContent expects, then
 * runs the body with a given BoxScope and Composer.
 */
internal fun eventScreenModeContentBody(
    state: EventScreenState, controller: EventScreenController, onShare: (Uri) -> Unit, snapshot: EventCardSnapshot,
    savedKey: EventProfileAssetsStore.SavedKey?, onImportKey: () -> Unit, onClearKey: () -> Unit, onToggleBrightness: () -> Unit,
    assetRootUrl: String, scope: BoxScope, composer: Composer, changed: Int,
) {
    // Each shared string is parsed with Uri.parse before onShare receives it.
    val body: @Composable BoxScope.() -> Unit = {
        EventScreenModeContent(state, controller, { onShare(Uri.parse(it)) }, snapshot, savedKey, onImportKey, onClearKey, onToggleBrightness, assetRootUrl)
    }
    // The scope is passed first, as the receiver of the BoxScope lambda, followed by the Composer
    // and the change mask.
    @Suppress("UNCHECKED_CAST")
    (body as (BoxScope, Composer, Int) -> Unit)(scope, composer, changed)
}
