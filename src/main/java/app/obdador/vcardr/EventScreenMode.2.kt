package app.obdador.vcardr

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

@Composable
private fun eventScreenNavIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.cd_event_back)
    )
}

// Scaffold with the top bar, the pull-to-refresh body and, in debug builds,
// the raw Siren dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EventScreenContent(
    controller: EventScreenController,
    title: String,
    collection: SirenLink?,
    state: EventScreenState,
    snapshot: EventCardSnapshot,
    savedKey: EventProfileAssetsStore.SavedKey?,
    assetRootUrl: String,
    onExit: () -> Unit,
    onShare: (EventCardSnapshot) -> Unit,
    onImportKey: () -> Unit,
    onClearKey: () -> Unit,
    onToggleBrightness: () -> Unit,
    showingRawSiren: MutableState<Boolean>
) {
    // Click lambdas are remembered and keyed on what they capture. They are rebuilt only when
    // controller, onExit, the link or the flag state change.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(
                        onClick = remember(controller, onExit) {
                            {
                                // back() is tried first, and the screen exits only when it returns
                                // false, so in-screen navigation is unwound before leaving.
                                if (!controller.back()) {
                                    onExit()
                                }
                            }
                        }
                    ) {
                        eventScreenNavIcon()
                    }
                },
                actions = {
                    if (BuildConfig.DEBUG && controller.debugEntity != null) {
                        // The button shows only when there is an entity, so opening the dialog
                        // always has something to display.
                        TextButton(
                            onClick = remember(showingRawSiren) {
                                { setRawSirenShown(showingRawSiren, true) }
                            }
                        ) {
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
            isRefreshing = controller.isBusy(),
            onRefresh = remember(controller) { controller::refresh },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("eventPullToRefresh")
        ) {
            EventScreenBody(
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

    // The dialog is drawn after the Scaffold, so it sits over the whole screen. Release builds
    // never show it, whatever the flag holds.
    if (BuildConfig.DEBUG && isRawSirenShown(showingRawSiren)) {
        // If there is no debug entity, nothing is drawn even while the flag is true. The dialog
        // then appears as soon as an entity exists, without another tap.
        controller.debugEntity?.let { entity ->
            RawSirenDialog(
                entity = entity,
                onClose = remember(showingRawSiren) { { setRawSirenShown(showingRawSiren, false) } }
            )
        }
    }
}
