package app.obdador.vcardr

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// The card screen: my card or the other card as a QR code with its lines as toggles.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    uiState: UiState,
    mode: ThemeMode,
    refreshing: Boolean,
    selection: CardSlot,
    hasOtherCard: Boolean,
    myCard: ContactCard?,
    introPlayed: Boolean,
    onIntroPlayed: () -> Unit,
    restoreUnchecked: (vcard: String) -> Set<Int>,
    onPayloadChanged: (payload: String, exclude: List<String>, include: List<String>) -> Unit,
    onPullRefresh: () -> Unit,
    onSelectSlot: (CardSlot) -> Unit,
    onToggleTheme: () -> Unit,
    onAddOther: () -> Unit,
    onChangeDefault: () -> Unit,
    onRequestPermission: () -> Unit,
    onEventMode: () -> Unit,
    onToggleBrightness: () -> Unit,
    onResetBrightness: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Wordmark(introPlayed, onIntroPlayed) },
                actions = {
                    TextButton(onClick = onEventMode) { Text(stringResource(R.string.event)) }
                    IconButton(onClick = onToggleTheme) { Icon(mode.icon, stringResource(mode.labelRes)) }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        PullToRefreshBox(refreshing, onPullRefresh, Modifier.fillMaxSize().padding(padding)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (uiState != UiState.Loading) SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    CardSlot.entries.forEach { slot ->
                        SegmentedButton(
                            selected = selection == slot,
                            onClick = { onSelectSlot(slot) },
                            shape = SegmentedButtonDefaults.itemShape(slot.ordinal, 2),
                            // An empty OTHER slot opens the picker when chosen.
                            icon = {
                                if (slot == CardSlot.OTHER && !hasOtherCard) Icon(Icons.Filled.PersonAdd, stringResource(R.string.choose_contact))
                                else SegmentedButtonDefaults.Icon(selection == slot)
                            },
                            label = { Text(stringResource(if (slot == CardSlot.MINE) R.string.segment_my else R.string.segment_other)) },
                        )
                    }
                }
                when (uiState) {
                    UiState.NeedsPermission -> Prompt(R.string.onboard_title, R.string.permission_body, R.string.grant_permission, onRequestPermission)
                    UiState.Empty -> Prompt(R.string.empty_title, R.string.empty_body, R.string.set_my_card, onChangeDefault)
                    is UiState.Card -> {
                        CardView(uiState.card, restoreUnchecked, onPayloadChanged, onToggleBrightness, onResetBrightness)
                        if (selection == CardSlot.OTHER) TextButton(onAddOther) { Text(stringResource(R.string.select_other_contact)) }
                        else if (myCard != null) TextButton(onChangeDefault) { Text(stringResource(R.string.select_my_contact)) }
                    }
                    UiState.Loading -> CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun Prompt(@StringRes title: Int, @StringRes body: Int, @StringRes action: Int, onAction: () -> Unit) {
    Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(body))
    Button(onClick = onAction) { Text(stringResource(action)) }
}

@Composable
private fun CardView(
    card: ContactCard,
    restoreUnchecked: (vcard: String) -> Set<Int>,
    onPayloadChanged: (payload: String, exclude: List<String>, include: List<String>) -> Unit,
    onToggleBrightness: () -> Unit,
    onResetBrightness: () -> Unit,
) {
    val entries = remember(card.vcard) { VCard.entries(card.vcard) }
    val summary = remember(card.vcard) { VCard.summary(card.vcard) }
    var unchecked by remember(card.vcard) { mutableStateOf(restoreUnchecked(card.vcard)) }
    // Unchecked default lines are excluded; checked consent-gated lines are included.
    val chosen = remember(entries, unchecked) {
        CardSelection.apply(
            card.vcard,
            entries.filterIndexed { i, e -> e.toggleable && e.defaultSelected && i in unchecked }.map { it.line },
            entries.filterIndexed { i, e -> e.toggleable && !e.defaultSelected && i !in unchecked }.map { it.line },
        )
    }
    LaunchedEffect(chosen) { onPayloadChanged(chosen.payload, chosen.exclude, chosen.include) }
    // Null means the selection is too large for a QR code.
    val qr = remember(chosen.payload) { QrCodes.generate(chosen.payload)?.asImageBitmap() }
    val name = summary.name ?: card.name
    Text(name, style = MaterialTheme.typography.titleLarge)
    (listOfNotNull(summary.org) + summary.details).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The lines panel rests below the QR (Revealed, offset 0) and slides up over it (Covering); it is
        // at least as tall as the QR, so that covered hides all of it.
        val side = constraints.maxWidth.toFloat()
        val drag = remember(side) {
            AnchoredDraggableState(QrPanel.Revealed, DraggableAnchors { QrPanel.Revealed at 0f; QrPanel.Covering at side })
        }
        LaunchedEffect(drag) { observeDragResetBrightness(drag, onResetBrightness) }
        val scope = rememberCoroutineScope()
        val revealed = drag.currentValue == QrPanel.Revealed
        Column {
            if (qr != null) Image(
                qr,
                stringResource(R.string.qr_content_description, name),
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clickable(onClickLabel = stringResource(R.string.a11y_brightness), onClick = onToggleBrightness),
            ) else Column(Modifier.fillMaxWidth().aspectRatio(1f), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(stringResource(R.string.qr_too_large), color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.qr_overflow))
                Text(stringResource(R.string.qr_overflow_swipe))
            }
            Column(
                Modifier.offset { IntOffset(0, -drag.requireOffset().roundToInt()) }
                    .anchoredDraggable(drag, reverseDirection = true, Orientation.Vertical)
                    .background(MaterialTheme.colorScheme.surface)
                    .fillMaxWidth()
                    .heightIn(min = this@BoxWithConstraints.maxWidth),
            ) {
                IconButton(
                    onClick = { scope.launch { if (revealed) animateQrPanelToCovering(drag) else animateQrPanelToRevealed(drag) } },
                    Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Icon(
                        if (revealed) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        stringResource(if (revealed) R.string.a11y_cover else R.string.a11y_reveal),
                    )
                }
                entries.forEachIndexed { i, entry ->
                    if (entry.toggleable) Row(
                        Modifier.fillMaxWidth()
                            .toggleable(i !in unchecked, role = Role.Checkbox) { unchecked = if (it) unchecked - i else unchecked + i },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(i !in unchecked, null)
                        Text(entry.displayLine, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
