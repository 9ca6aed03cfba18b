/*
 * Shows one of two contact cards: the user's own (MINE) or one received through Share, VIEW or the
 * contact picker (OTHER). It also handles a reset link and an event mode with public-key import.
 * All screen data lives in Compose state fields, so each write triggers recomposition, and
 * updateDisplayed turns the current selection and cards into uiState. onCreate must assign every
 * lateinit field before it handles the launch intent, because handleEventInvite reads eventRootUrl
 * and eventScreenController. Results from the picker, the permission prompt and the key file
 * chooser come back through registered callbacks that update the same state.
 */
package app.obdador.vcardr

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URI

class MainActivity : ComponentActivity() {

    /**
     * These are assigned in onCreate before anything reads them; a callback or intent handler that
     * runs earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var repo: ContactRepository
    private lateinit var prefs: SharedPreferences
    private lateinit var sharedCardWriter: SharedCardWriter
    private lateinit var eventAssets: EventProfileAssetsStore
    private lateinit var eventRootUrl: String
    private lateinit var eventScope: CoroutineScope
    private lateinit var eventScreenController: EventScreenController

    private var themeMode by mutableStateOf(ThemeMode.SYSTEM)
    /**
     * Loading also marks a first load that has not happened yet, which is why loadSkipped and
     * onResume test for it.
     */
    private var uiState by mutableStateOf<UiState>(UiState.Loading)
    private var refreshing by mutableStateOf(false)
    private var eventMode by mutableStateOf(false)
    /**
     * Follows eventAssets: it is filled at start, replaced when a key is confirmed and set to null
     * when the key is cleared.
     */
    private var eventSavedKey by mutableStateOf<EventProfileAssetsStore.SavedKey?>(null)
    /**
     * While this is non-null, the confirm-key dialog is shown.
     */
    private var pendingEventKey by mutableStateOf<OpenPgpPublicKey?>(null)
    /**
     * Holds a string resource id; while it is non-null, the invalid-key dialog shows that message.
     */
    private var eventKeyError by mutableStateOf<Int?>(null)

    // Two-card selection. MINE = my own contact, OTHER = the contact received
    // via Share/VIEW or picked, null when there is none.
    private var myCard by mutableStateOf<ContactCard?>(null)
    private var otherCard by mutableStateOf<ContactCard?>(null)
    private var selection by mutableStateOf(CardSlot.MINE)

    /** Which slot the in-flight contact picker result belongs to. */
    private var pickTarget: CardSlot = CardSlot.OTHER

    private var pendingReset by mutableStateOf(false)

    private val pickContact = registerForActivityResult(
        ActivityResultContracts.PickContact()
    ) { uri ->
        val card = uri?.let { repo.loadFromContactUri(it) }
        // The card is null when the user cancels (the uri is null) or when the repository cannot
        // read the contact.
        if (card == null) {
            // Nothing picked or nothing readable: don't leave the user on an
            // empty OTHER slot.
            if (selection == CardSlot.OTHER && otherCard == null) {
                selection = CardSlot.MINE
                updateDisplayed()
            }
            return@registerForActivityResult
        }
        when (pickTarget) {
            CardSlot.MINE -> {
                // Storing the lookup key makes this contact the one loadDefault tries first from
                // now on; if the card has no key, the old preference stays.
                card.lookupKey?.let { prefs.edit().putString("lookupKey", it).apply() }
                myCard = card
                selection = CardSlot.MINE
            }
            CardSlot.OTHER -> {
                otherCard = card
                selection = CardSlot.OTHER
            }
        }
        updateDisplayed()
    }

    private val requestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) loadDefault() else uiState = UiState.NeedsPermission
    }

    /**
     * Reads the chosen key file, parses it, and accepts the key only when it matches an email
     * address on the stored shared card.
     */
    private val openPublicKey = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        // Key files are read with a 128 KiB cap.
        val text = uri?.let {
            // A read failure, or input over the cap, becomes null and returns silently; only a
            // parse failure reaches the error dialog.
            runCatching { contentResolver.openInputStream(it)?.use { input -> SizeGuard.readBounded(input, OpenPgpPublicKey.MAX_ARMOR_BYTES) } }.getOrNull()
        } ?: return@registerForActivityResult
        runCatching { OpenPgpPublicKey.parse(text.toByteArray()) }
            .onSuccess { key ->
                val current = SharedCardStore.standard(this).load()
                val emails = current?.vcard?.let { VCard.emailAddresses(it) }.orEmpty()
                if (key.matchesAny(emails)) {
                    pendingEventKey = key
                    eventKeyError = null
                } else eventKeyError = R.string.event_key_email_mismatch
            }
            .onFailure { eventKeyError = R.string.event_invalid_key_body }
    }

    /** Scope for widget redraws; not tied to the activity's lifecycle. */
    private val widgetPokeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Brightness boost ────
    private var brightnessBoosted = false

    private fun setBrightness(boosted: Boolean) {
        brightnessBoosted = boosted
        // The attributes are changed on a copy, and assigning it back is what applies the new
        // brightness to the window.
        val lp = window.attributes
        // -1f = defer to the system brightness.
        lp.screenBrightness = if (boosted) 1.0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
    }

    internal fun toggleBrightness() {
        window.decorView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        setBrightness(!brightnessBoosted)
    }

    /**
     * Skipping the call when not boosted avoids a needless write to the window attributes.
     */
    internal fun resetBrightness() {
        if (brightnessBoosted) setBrightness(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        repo = ContactRepository(this)
        prefs = getSharedPreferences("vcardr", MODE_PRIVATE)
        val sharedCardStore = SharedCardStore.standard(this)
        sharedCardWriter = SharedCardWriter(sharedCardStore)
        eventAssets = EventProfileAssetsStore(this)
        eventSavedKey = eventAssets.load()
        // The debuggable flag from the manifest decides whether an insecure local http root is
        // allowed.
        val isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        eventRootUrl = eventApiRoot(
            isDebug,
            "https://api.example/events",
            intent.getStringExtra("app.obdador.vcardr.EVENT_API_BASE_URL")
        )
        // Runs on the main thread without redispatch, is shared with the controller, and is
        // cancelled in onDestroy.
        eventScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        eventScreenController = EventScreenController(
            EventScreenClient(AndroidKeystoreEventSigner(), rootUrl = eventRootUrl, allowInsecureLocal = isDebug && eventRootUrl.startsWith("http://")),
            EventScreenCache(this), eventScope
        )
        themeMode = ThemeMode.fromKey(prefs.getString("theme", null))

        // Event invites, then incoming vCards from Share/VIEW take precedence;
        // otherwise load the saved default (own contact) or permission prompt.
        if (!handleEventInvite(intent) && !handleShareIntent(intent)) {
            if (hasContactsPermission()) loadDefault()
            else uiState = UiState.NeedsPermission
        }

        // Poke widgets on start.
        pokeWidgets()
        setContent {
            VCardrTheme(mode = themeMode) {
                // The event branch reads the persisted shared card on every recomposition; with
                // nothing stored, card is null.
                if (eventMode) {
                    val card = SharedCardStore.standard(this@MainActivity).load()?.let {
                        // The name falls back from the stored name, to my card's name, to the app
                        // name.
                        val name = it.name ?: myCard?.name ?: getString(R.string.app_name)
                        // Any failure while loading or normalizing the photo becomes null, so the
                        // event screen then has no photo.
                        val raw = runCatching { repo.loadMyPhoto(myCard?.lookupKey) }.getOrNull()
                        val photo = raw?.let { p -> runCatching { EventPhoto.normalize(p) }.getOrNull() }
                        EventCardSnapshot(name, it.vcard, photo)
                    }
                    // The callbacks, in order: share text through a chooser, open a key file
                    // limited to the two MIME types, and clear the saved key from both storage and
                    // state.
                    EventScreenMode(eventScreenController, card, eventSavedKey, ExitEventModeReference(this), { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it), getString(R.string.event))) }, { openPublicKey.launch(arrayOf("application/pgp-keys", "text/plain")) }, { eventAssets.clear(); eventSavedKey = null }, ToggleBrightnessAltReference(this), eventRootUrl)
                } else MainScreen(
                uiState = uiState,
                mode = themeMode,
                refreshing = refreshing,
                selection = selection,
                hasOtherCard = otherCard != null,
                myCard = myCard,
                introPlayed = prefs.getBoolean(WordmarkIntro.KEY_INTRO_PLAYED, false),
                onIntroPlayed = { prefs.edit().putBoolean(WordmarkIntro.KEY_INTRO_PLAYED, true).apply() },
                restoreUnchecked = { vcard ->
                    // Unchecked fields: the saved selection for my own card,
                    // the defaults for a received one.
                    if (selection == CardSlot.MINE) sharedCardWriter.restoredUnchecked(vcard)
                    else CardSelection.apply(vcard, emptyList()).unchecked
                },
                onPayloadChanged = { payload, exclude, include ->
                    val mine = myCard
                    if (
                        selection == CardSlot.MINE &&
                        mine != null &&
                        sharedCardWriter.payloadDidChange(
                            mine.name, payload, exclude, System.currentTimeMillis(), include
                        )
                    ) pokeWidgets()
                },
                onPullRefresh = PullRefreshReference(this),
                onSelectSlot = SelectSlotReference(this),
                onToggleTheme = {
                    window.decorView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    themeMode = themeMode.next(systemIsDark())
                    prefs.edit().putString("theme", themeMode.key).apply()
                },
                onAddOther = {
                    pickTarget = selection
                    pickContact.launch(null)
                },
                onChangeDefault = {
                    pickTarget = CardSlot.MINE
                    pickContact.launch(null)
                },
                onRequestPermission = { requestPermission.launch(Manifest.permission.READ_CONTACTS) },
                onEventMode = { eventScreenController.startEventsSession(); eventMode = true },
                onToggleBrightness = ToggleBrightnessReference(this),
                onResetBrightness = ResetBrightnessReference(this)
            )
                // Both dismiss paths run loadSkipped, so a declined reset link at start still
                // loads the card; confirming runs performReset.
                if (pendingReset) {
                    AlertDialog(
                        onDismissRequest = { pendingReset = false; loadSkipped() },
                        confirmButton = { TextButton({ pendingReset = false; performReset() }) { Text(stringResource(R.string.reset_confirm)) } },
                        dismissButton = { TextButton({ pendingReset = false; loadSkipped() }) { Text(stringResource(android.R.string.cancel)) } },
                        title = { Text(stringResource(R.string.reset_title)) },
                        text = { Text(stringResource(R.string.reset_message)) }
                    )
                }
                // Confirming persists the key and builds the matching SavedKey from the key's
                // fields. The body joins user ids with blank lines before the fingerprint, and
                // trim removes the leading newlines when there are no ids.
                pendingEventKey?.let { key ->
                    AlertDialog(
                        onDismissRequest = { pendingEventKey = null },
                        confirmButton = { TextButton({ eventAssets.save(key); eventSavedKey = EventProfileAssetsStore.SavedKey(key.armored, key.fingerprint, key.userIds, key.emailAddresses); pendingEventKey = null }) { Text(stringResource(R.string.save)) } },
                        dismissButton = { TextButton({ pendingEventKey = null }) { Text(stringResource(android.R.string.cancel)) } },
                        title = { Text(stringResource(R.string.event_confirm_key_title)) },
                        text = { Text((key.userIds.ifEmpty { null }?.joinToString("\n\n").orEmpty() + "\n\n" + formatFingerprint(key.fingerprint)).trim(), fontFamily = FontFamily.Monospace) }
                    )
                }
                eventKeyError?.let { code ->
                    AlertDialog(onDismissRequest = { eventKeyError = null }, confirmButton = { TextButton({ eventKeyError = null }) { Text(stringResource(android.R.string.ok)) } }, title = { Text(stringResource(R.string.event_invalid_key_title)) }, text = { Text(stringResource(code)) })
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops any event coroutines still running in the controller.
        eventScope.cancel()
        super.onDestroy()
    }

    // Re-handle invites and shares delivered to the running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, there is no default-load fallback here, because the current screen is
        // already populated.
        handleIncomingIntent(intent)
    }

    /**
     * Adopt a new intent and handle event invites, then share/reset actions.
     */
    internal fun handleIncomingIntent(intent: Intent) {
        // setIntent makes later getIntent calls, such as the one in onCreate after recreation, see
        // the newest intent.
        setIntent(intent)
        if (!handleEventInvite(intent)) handleShareIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (eventMode) {
            // back() returns false when the controller has nothing left to go back to; event mode
            // is then left.
            if (!eventScreenController.back()) exitEventMode()
        }
        else super.onBackPressed()
    }

    /** Leave event mode and restore the card screen. */
    internal fun exitEventMode() {
        // The session ends first; clearing eventMode then brings back MainScreen, and loadSkipped
        // covers an invite that opened the app before any card was loaded.
        eventScreenController.endSession()
        eventMode = false
        resetBrightness()
        loadSkipped()
    }

    /** Runs the default load that an invite or reset link at start skipped (the screen is still Loading). */
    private fun loadSkipped() {
        // This does nothing once a first load has set Card, Empty or NeedsPermission.
        if (uiState is UiState.Loading) if (hasContactsPermission()) loadDefault() else uiState = UiState.NeedsPermission
    }

    // Refresh loaded cards on return; skipped while the first load is pending.
    override fun onResume() {
        super.onResume()
        // onCreate usually loads synchronously, so the first onResume reloads again; Loading
        // remains only when an invite or a pending reset skipped the load.
        if (uiState !is UiState.Loading) refresh()
    }

    // Leaving the foreground drops the brightness boost and the received
    // contact, except across configuration changes.
    override fun onStop() {
        super.onStop()
        // A rotation recreates the activity and must keep the received card and the brightness;
        // leaving for real drops both.
        if (!isChangingConfigurations) {
            resetBrightness()
            otherCard = null
            if (selection == CardSlot.OTHER) {
                selection = CardSlot.MINE
                updateDisplayed()
            }
        }
    }

    private fun refresh() {
        // Without permission nothing changes, so a NeedsPermission or card state stays as it is.
        if (hasContactsPermission()) loadDefault()
    }

    /** Pull-to-refresh: re-read our own card, show the spinner briefly. */
    internal fun onPullRefresh() {
        refreshing = true
        // refresh runs synchronously on the main thread; the delay only keeps the spinner visible
        // for at least 400 ms.
        lifecycleScope.launch {
            refresh()
            delay(400)
            refreshing = false
        }
    }

    /** Redraws home-screen widgets off the main thread. */
    private fun pokeWidgets() {
        // The application context is captured so the coroutine holds no reference to the activity.
        val app = applicationContext
        widgetPokeScope.launch { pokeWidgetsBody(app) }
    }

    private fun hasContactsPermission() =
        checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun systemIsDark(): Boolean = SystemAppearance.isDark(resources.configuration.uiMode)

    /**
     * Consume a share/VIEW vCard: set it as the received (OTHER) contact and
     * switch to it. A vcardr://reset VIEW link asks to confirm a reset instead.
     * Returns true when the intent was handled.
     */
    private fun handleShareIntent(intent: Intent?): Boolean {
        intent ?: return false
        // Any other action falls through, so onCreate goes on to the default load.
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_VIEW) return false
        val uri = intent.data
        val resetLink =
            intent.action == Intent.ACTION_VIEW && uri?.scheme == "vcardr" && uri.host == "reset"
        if (resetLink) {
            pendingReset = true
            return true
        }
        // If no card can be read, this returns false, and the caller in onCreate loads the default
        // card instead.
        val card = repo.loadFromIntent(intent) ?: return false
        otherCard = card
        selection = CardSlot.OTHER
        updateDisplayed()
        return true
    }

    private fun handleEventInvite(intent: Intent?): Boolean {
        // If the API root cannot be parsed or has no host, all invite links are refused.
        val host = runCatching { URI(eventRootUrl).host }.getOrNull() ?: return false
        val href = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.toString() ?: return false
        // The accepted hosts are a fixed invite host and the host of the API root in use.
        val deepLink = EventScreenDeepLink.parse(href, setOf("invite.example", host)) ?: return false
        eventScreenController.startInvitationSession(deepLink.href)
        eventMode = true
        return true
    }

    private fun loadDefault() {
        // The saved lookup key is the one written when a contact is picked for MINE; performReset
        // removes it.
        val savedKey = prefs.getString("lookupKey", null)
        // Saved lookup key first, then the device profile.
        myCard = savedKey?.let { repo.loadByLookupKey(it) } ?: repo.loadProfile()
        // Mirror my card into the shared card store; redraw widgets on change.
        myCard?.let {
            // reconcile returns true when the stored copy changed; only then are the widgets
            // redrawn.
            if (sharedCardWriter.reconcile(it.name, it.vcard, System.currentTimeMillis())) pokeWidgets()
        }
        updateDisplayed()
    }

    private fun performReset() {
        // The order matters: the default key and the shared store are cleared before loadDefault,
        // so the reload falls back to the device profile.
        prefs.edit().remove("lookupKey").apply()
        sharedCardWriter.clear()
        // Redraw widgets to the empty state.
        pokeWidgets()
        myCard = null
        otherCard = null
        selection = CardSlot.MINE
        if (hasContactsPermission()) loadDefault()
        else uiState = UiState.NeedsPermission
    }

    /** Show the card for the active slot; keep the current state when
     *  selection moved to an empty OTHER slot. */
    private fun updateDisplayed() {
        // For example, MINE with no card and no permission gives NeedsPermission; with permission
        // it gives Empty.
        val slotCard = if (selection == CardSlot.MINE) myCard else otherCard
        uiState = when {
            slotCard != null -> UiState.Card(slotCard)
            selection == CardSlot.MINE && !hasContactsPermission() -> UiState.NeedsPermission
            selection == CardSlot.MINE -> UiState.Empty
            else -> uiState
        }
    }

    /** Switch the visible slot. */
    internal fun selectSlot(slot: CardSlot) {
        // An empty OTHER slot opens the picker rather than showing an empty card; uiState stays as
        // it was until the result arrives.
        if (slot == CardSlot.OTHER && otherCard == null) {
            // Empty OTHER slot doubles as the "add other contact" action.
            selection = CardSlot.OTHER
            pickTarget = CardSlot.OTHER
            pickContact.launch(null)
            return
        }
        selection = slot
        updateDisplayed()
    }
}
