package app.obdador.vcardr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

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
    var showingRawSiren by rememberSaveable { mutableStateOf(false) }

    // On first entry, refresh the controller once if it is still idle.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once per entry into composition. A controller that is
        // already loading or loaded is not refreshed again.
        if (controller.state == EventScreenState.Idle) controller.refresh()
    }

    val current = controller.state
    // Falls back to "Events" both for states without a title and when the entity or draft title is
    // null.
    val toolbarTitle = when (current) {
        is EventScreenState.Ready -> current.entity.title
        is EventScreenState.Discovering -> current.draft.title
        else -> null
    } ?: "Events"

    // Keyed on the controller, so close() runs when this screen leaves composition or a different
    // controller is passed in, not on every recomposition.
    DisposableEffect(controller) { onDispose { controller.close() } }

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
    val collectionHref = controller.currentEntity?.link("collection")

    EventBrandingTheme(branding) {
        // The profile sheet can bind a credential only when a card snapshot is present.
        EventScreenModeContent(
            state = current,
            collectionHref = collectionHref,
            toolbarTitle = toolbarTitle,
            onExit = onExit,
            onViewRaw = { showingRawSiren = true },
            onShowProfile = { showSheet ->
                controller.beginEdit(credentialBindable = snapshot != null)
                showSheet()
            },
            onRefresh = controller::refresh,
            snapshot = snapshot,
            savedKey = savedKey,
            onShare = onShare,
            onImportKey = onImportKey,
            onClearKey = onClearKey,
            onToggleBrightness = onToggleBrightness,
            assetRootUrl = assetRootUrl,
        )

        // Drawn after the content inside the same theme, so the raw view layers over it and keeps
        // the branding.
        if (showingRawSiren) {
            EventRawSirenScreen(
                siren = controller.currentEntity,
                baseUrl = controller.baseUrl,
                responseStatus = (current as? EventScreenState.Ready)?.responseStatus,
                onBack = { showingRawSiren = false },
            )
        }
    }
}
