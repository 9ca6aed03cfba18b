/*
 * Renders a scrolling screen for an event under analysis. It shows a loading row until the entity
 * yields progress, then a collapsible card of progress rows, an optional retry button, a problem
 * card, and either one form or the recovery entity's action rows. Three pieces of remembered state
 * (the open form, the action awaiting confirmation and the disclosure's expansion) are each keyed
 * to inputs, so they reset when those inputs change. Every submission leaves through onSubmit,
 * while the caller supplies busy, reconnecting and the submit problem.
 */
package app.obdador.vcardr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// submitProblem is the controller's problem: a refused confirm-event, with its field errors.
@Composable
fun EventDiscoveryProgress(
    entity: SirenEntity?,
    recovery: SirenEntity? = null,
    reconnecting: Boolean,
    busy: Boolean = false,
    onRetry: () -> Unit = {},
    onSubmit: (SirenAction, Map<String, Any?>) -> Unit = { _, _ -> },
    snapshot: EventCardSnapshot? = null,
    assetRootUrl: String = "https://assets.example/events",
    modifier: Modifier = Modifier,
    submitProblem: EventProblem? = null,
) {
    // Progress is null both when there is no entity and when the entity yields no progress; either
    // case shows the loading row.
    val progress = entity?.let(SirenEntity::eventAnalysisProgressOrNull)
    // A refused submit outranks the recovery entity's embedded problem, so at most one problem is
    // shown.
    val problem = submitProblem ?: recovery?.let(SirenEntity::embeddedProblemOrNull)
    // A ready recovery entity opens its confirm-event form right away, and so does a refusal of it.
    var formAction by remember(recovery, problem) {
        // Recomputed whenever recovery or problem changes, which discards a form the user picked
        // from the rows. For example, a recovery entity without the "ready" class still opens
        // confirm-event when the problem names that action, and with no recovery entity no form
        // opens.
        mutableStateOf(recovery?.takeIf { it.hasClass("ready") || problem?.action == "confirm-event" }?.action("confirm-event"))
    }
    // Keyed on recovery alone, so a pending confirmation never outlives the entity whose action it
    // belongs to.
    var confirmationAction by remember(recovery) { mutableStateOf<SirenAction?>(null) }
    // Starts open unless progress is collapsed, and resets when the revision or the collapsed flag
    // changes. A user's toggle lasts only until then.
    var analysisExpanded by remember(progress?.revision, progress?.collapsed) {
        mutableStateOf(progress != null && !progress.collapsed)
    }

    SelectionContainer(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("eventDiscoveryProgress"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // When the progress carries branding, its mark is the list's first item.
            progress?.branding?.let { branding ->
                item { EventBrandMark(branding, assetRootUrl) }
            }
            when {
                progress == null -> item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("Loading event", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                else -> item {
                    Card(Modifier.fillMaxWidth().testTag("eventAnalysisDisclosure")) {
                        Column {
                            TextButton(
                                onClick = { analysisExpanded = !analysisExpanded },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(progress.title, modifier = Modifier.weight(1f))
                                Icon(
                                    imageVector = if (analysisExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                    contentDescription = null,
                                )
                            }
                            if (analysisExpanded) {
                                progress.rows.forEach {
                                    // Rows inside the disclosure get empty lambdas for three of
                                    // their callbacks, so only onSubmit reaches the caller from
                                    // here.
                                    SirenRow(it, {}, assetRootUrl, busy, {}, {}, onSubmit, snapshot)
                                }
                            }
                        }
                    }
                }
            }
            // Retry appears only while reconnecting and is disabled while busy, so a retry cannot
            // overlap a pending submission.
            if (reconnecting) {
                item {
                    Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                        Text("Retry")
                    }
                }
            }
            // The problem (the refused submit's, else the recovery entity's) shows above its actions or form.
            if (problem != null) {
                // The card shows the title, and the detail only when present.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ),
                    ) {
                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(problem.title, style = MaterialTheme.typography.titleMedium)
                            problem.detail?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        }
                    }
                }
            }
            // An open form replaces the recovery action list: item returns Unit, so the elvis
            // branch runs only when formAction is null.
            formAction?.let { action ->
                item {
                    SirenForm(
                        action = action,
                        submissionErrors = problem?.takeIf { it.action == action.name }?.errors.orEmpty(),
                        enabled = !busy,
                        snapshot = snapshot,
                    ) { onSubmit(action, it) }
                }
            } ?: recovery?.let { broken ->
                val actions = broken.actions.filterNot { it.name == formAction?.name }
                // Actions are keyed by name, so names must be unique within the list, because
                // LazyColumn rejects duplicate keys. A confirm tap routes the action to the
                // dialog, and a select tap opens it as the form, which hides this list.
                items(actions.size, key = { actions[it].name }) { index ->
                    SirenRow(
                        action = actions[index],
                        enabled = !busy,
                        onSubmit = onSubmit,
                        onConfirm = { confirmationAction = it },
                        onSelect = { formAction = it },
                        onViewCard = {},
                        snapshot = snapshot,
                    )
                }
            }
        }
    }

    // Confirming clears the pending action and then submits it with initialValues built from the
    // action and snapshot. Dismissing or cancelling submits nothing. An untitled action shows its
    // name as the heading and "Confirm" on the button.
    confirmationAction?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmationAction = null },
            confirmButton = {
                Button(onClick = {
                    confirmationAction = null
                    onSubmit(action, initialValues(action, snapshot))
                }) { Text(action.title ?: "Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirmationAction = null }) { Text("Cancel") }
            },
            title = { Text(action.title ?: action.name) },
            text = { Text(action.description ?: "Are you sure?") },
        )
    }
}
