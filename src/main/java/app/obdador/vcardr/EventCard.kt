/*
 * Shows one profile's event card until the event's deadline passes. The deadline comes from
 * EventVisibility, and a coroutine keeps a `now` state ticking toward it. Each tick recomposes the
 * card and checks visibility again; once the deadline has passed, only an expiry notice is shown.
 * While visible, the card shows the name and an online/offline switch when an online URL exists.
 * Below that it shows a QR built from the chosen payload, then the profile link, a cached-data
 * warning, the validity time and the optional fingerprint.
 */
package app.obdador.vcardr

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Shows a profile's event card with its QR code until the event's deadline has passed.
 *
 * @param onlineAvailable Whether the online QR may be offered.
 * @param onlineVcardUrl The URL for the online QR, or null when only the offline vCard QR exists.
 * @param profilePageUrl The link shown beneath the online QR.
 */
@Composable
fun EventCard(
    profile: DirectoryProfile,
    event: EventSummary,
    connectivityWarning: Boolean,
    onToggleBrightness: () -> Unit,
    onlineAvailable: Boolean = true,
    onlineVcardUrl: String? =
        if (onlineAvailable) {
            // When the caller passes no URL, it follows onlineAvailable: the profile's own online
            // URL, or null when online is not allowed. A null URL later removes the online mode
            // entirely.
            profile.onlineUrl
        } else {
            null
        },
    profilePageUrl: String? = onlineVcardUrl,
) {
    val deadline = EventVisibility.deadline(profile, event)
    // Keyed on member and deadline, so switching profile or deadline restarts the clock from the
    // current time.
    var now by remember(profile.memberId, deadline) { mutableStateOf(Instant.now()) }
    // Keeps the clock ticking so the card hides itself once the deadline passes.
    LaunchedEffect(profile.memberId, deadline) {
        while (now.isBefore(deadline)) {
            // Remaining time is measured against a fresh Instant rather than `now`, so the wait
            // stays accurate even if `now` is stale.
            val remaining = Duration.between(Instant.now(), deadline).toMillis()
            // Example: 350 ms left gives a delay of 351 ms, which lands just past the deadline.
            // 5000 ms left is capped at 1000 ms.
            if (remaining <= 0) break
            // Wake at most once a second, or just after the deadline.
            delay((1L + remaining).coerceAtMost(1_000L))
            now = Instant.now()
        }
        // Runs after a break or a normal exit, so `now` always reaches the deadline and the card
        // recomposes into its expired state.
        now = Instant.now()
    }

    // Reading `now` here makes every tick of the effect re-check visibility.
    if (!EventVisibility.isVisible(profile, event, now)) {
        Text(
            stringResource(R.string.event_profile_expired),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Once expired, nothing else in the card is composed.
        return
    }
    // Online mode needs both the permission flag and a URL to encode.
    val canUseOnline = onlineAvailable && onlineVcardUrl != null
    // Starts in online mode whenever it is possible. The choice resets when the member or the
    // availability changes.
    var online by remember(profile.memberId, canUseOnline) { mutableStateOf(canUseOnline) }
    val uriHandler = LocalUriHandler.current
    // The explicit non-null check is needed because the compiler cannot carry the null check
    // through canUseOnline. It cannot fail here, since canUseOnline already implies a URL.
    val payload = if (canUseOnline && online) requireNotNull(onlineVcardUrl) else profile.compactVcard
    // The QR is rebuilt only when the payload text changes, for example on toggling modes. A null
    // result from QrCodes.generate leads to the too-large message below.
    val qr = remember(payload) { QrCodes.generate(payload)?.asImageBitmap() }

    // Names and fingerprints are selectable text.
    SelectionContainer {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                profile.displayName,
                style = MaterialTheme.typography.titleLarge,
            )
            // The switch is shown only when both modes are possible. Otherwise the offline vCard
            // is the only payload.
            if (canUseOnline) {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // itemShape takes the position and the total count of buttons, here first of
                    // two.
                    SegmentedButton(
                        selected = online,
                        onClick = { online = true },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                        label = { Text(stringResource(R.string.event_online)) },
                    )
                    SegmentedButton(
                        selected = !online,
                        onClick = { online = false },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                        label = { Text(stringResource(R.string.event_offline)) },
                    )
                }
            }
            if (qr == null) {
                Text(
                    stringResource(R.string.qr_too_large),
                    color = MaterialTheme.colorScheme.error,
                )
            } else {
                Image(
                    bitmap = qr,
                    contentDescription =
                        stringResource(R.string.event_qr_description, profile.displayName),
                    // Tapping the QR toggles screen brightness.
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onToggleBrightness),
                    alignment = Alignment.Center,
                )
            }

            // Profile page link, shown only in online mode.
            if (canUseOnline && online && profilePageUrl != null) {
                // The link is opened through the platform's URI handler from the composition.
                TextButton(
                    onClick = { uriHandler.openUri(profilePageUrl) },
                    modifier = Modifier.fillMaxWidth().testTag("eventOnlineProfileLink"),
                ) {
                    Text(
                        profilePageUrl,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }

            // The cached warning applies only to the online QR, since the offline vCard needs no
            // connection.
            if (canUseOnline && online && connectivityWarning) {
                Text(
                    stringResource(R.string.event_cached),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The deadline is formatted in the event's own timezone rather than the device's.
            Text(
                stringResource(
                    R.string.event_valid_until,
                    EventTime.display(deadline, event.timezone),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The fingerprint line appears only when the profile has one.
            profile.openpgpFingerprint?.let { fpr ->
                Text(
                    formatFingerprint(fpr),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
