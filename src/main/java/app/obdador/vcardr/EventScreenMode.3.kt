package app.obdador.vcardr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders the event screen body for each state (idle or loading progress,
// the ready siren view, the discovery progress, and the failure message with a retry button).
@Composable
internal fun BoxScope.EventScreenModeContent(
  state: EventScreenState,
  controller: EventScreenController,
  onShare: (EventCardSnapshot) -> Unit,
  snapshot: EventCardSnapshot,
  savedKey: EventProfileAssetsStore.SavedKey,
  onImportKey: () -> Unit,
  onClearKey: () -> Unit,
  onToggleBrightness: () -> Unit,
  assetRootUrl: String,
) {
  // For Discovering, the progress shown prefers recovery, then progress, then draft.
  when (state) {
    EventScreenState.Idle,
    EventScreenState.Loading,
    -> Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // No progress value is passed, so the bar is indeterminate.
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    is EventScreenState.Ready ->
      SirenScreenContent(
        entity = state.entity,
        problem = state.problem,
        stale = state.stale,
        busy = controller.isBusy(),
        onFollowLink = remember(controller) { controller::followLink },
        onRefresh = remember(controller) { controller::refresh },
        onShare = onShare,
        snapshot = snapshot,
        savedKey = savedKey,
        onImportKey = onImportKey,
        onClearKey = onClearKey,
        onToggleBrightness = onToggleBrightness,
        assetRootUrl = assetRootUrl,
      )

    is EventScreenState.Discovering ->
      EventDiscoveryProgress(
        progress = state.recovery ?: state.progress ?: state.draft,
        recovery = state.recovery,
        reconnecting = state.reconnecting,
        busy = controller.isBusy(),
        onOpenSubscriptions = remember(controller) { controller::openSubscriptions },
        onRetry = remember(controller) { controller::refresh },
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
        // Makes the error title and detail selectable for copying; the Retry button sits outside
        // this container.
        SelectionContainer {
          Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // When there is no problem or it has no title, a fixed fallback message is shown
            // instead.
            Text(
              state.problem?.title ?: "Events are currently unavailable.",
              color = MaterialTheme.colorScheme.error,
            )
            // The detail line is left out entirely when there is no detail.
            state.problem?.detail?.let {
              Text(it)
            }
          }
        }
        // Retry stays disabled while the controller is busy, so a second retry cannot start while
        // one runs. Remembering the reference per controller keeps the same onClick across
        // recompositions.
        Button(
          onClick = remember(controller) { controller::retry },
          enabled = !controller.isBusy(),
        ) {
          Text("Retry")
        }
      }
  }
}
