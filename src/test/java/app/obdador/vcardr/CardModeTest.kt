/*
 * Runs MainActivity under Robolectric through card-mode scenarios. Each test calls start(), which
 * ends the previous activity, installs StandIns with or without contacts permission, can register
 * a contacts provider over a folder, and then waits for composition to settle. Checks find Compose
 * nodes by text or content description. They also read the "vcardr" shared preferences and
 * SharedCardStore, and use Robolectric shadows for permission requests, picker results and window
 * brightness. Preferences and the store persist across start() calls within a test, which is how
 * tests check that a choice is kept for the next start.
 */
package app.obdador.vcardr

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.ContactsProviderStandIn
import app.obdador.vcardr.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

// Card mode (jobs 1-10) run from MainActivity against the contacts stand-in (profile: Camille; alice = 1, bob = 2).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CardModeTest {
    /**
     * The empty compose rule launches nothing itself, so start() or setContent supplies the screen
     * and waitForIdle syncs with it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("vcardr", Context.MODE_PRIVATE)
    private val camille = "FN:Camille Moreau"
    private val email = "EMAIL;TYPE=INTERNET:camille.moreau@example.org"

    /**
     * Null before the first start(). Otherwise it holds the live controller, so the next start()
     * can tear it down.
     */
    private var running: ActivityController<MainActivity>? = null

    /** Starts MainActivity (ending the one before), optionally over another contacts folder. */
    private fun start(intent: Intent? = null, readContacts: Boolean = true, contacts: File? = null): ActivityController<MainActivity> {
        // Only one MainActivity is alive at a time, so nodes found later belong to the newest
        // screen.
        running?.pause()?.stop()?.destroy()
        StandIns.install(app, readContacts)
        // Contacts reads under ContactsContract.AUTHORITY then come from the files in this folder.
        contacts?.let { ContentProviderController.of(ContactsProviderStandIn(it)).create(ContactsContract.AUTHORITY) }
        // setup() creates, starts and resumes the activity. waitForIdle lets its first composition
        // finish before any node lookup.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { running = it; rule.waitForIdle() }
    }

    private fun node(text: String) = rule.onNodeWithText(text)
    /**
     * Waiting after the click lets the assertions that follow see the recomposed UI.
     */
    private fun click(text: String) = node(text).performClick().also { rule.waitForIdle() }

    /** Answers the host's contact picker with [uri] (null: cancelled). */
    private fun pick(activity: Activity, uri: Uri?) {
        // Taking the recorded start consumes it, so a later check for null means no new picker was
        // launched.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        // A null uri answers RESULT_CANCELED with no data. Otherwise the answer is RESULT_OK with
        // an Intent whose data is the uri.
        shadowOf(activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        rule.waitForIdle()
    }

    private fun contact(id: Int) = Uri.parse("content://com.android.contacts/contacts/$id")

    /**
     * Draws the view into an ARGB_8888 bitmap of its own size. Tests that use it run under
     * GraphicsMode NATIVE so the pixels are really rendered.
     */
    private fun shot(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun job1_permissionPromptThenGrantLoadsMyCard() {
        val activity = start(readContacts = false).get()
        node(app.getString(R.string.permission_body)).assertExists()
        click("Allow access")
        // Robolectric records the request but does not answer it, so the grant is set on the app
        // and the result is delivered by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        node(camille).assertExists()
    }

    @Test
    fun job1_job4_noCardShowsEmptyThenPickedDefaultIsSavedAndUsed() {
        val dir = Files.createTempDirectory("contacts").toFile()
        // The folder holds only alice, so the test expects no card at startup and the empty state.
        File("stubs/contacts/alice.vcf").copyTo(dir.resolve("alice.vcf"))
        val activity = start(contacts = dir).get()
        node(app.getString(R.string.empty_title)).assertExists()
        click("Set my card")
        pick(activity, contact(1))
        node("FN:Alice Martin").assertExists()
        assertEquals("alice", prefs.getString("lookupKey", null))
        // The saved key wins over the profile at the next start.
        start()
        node("FN:Alice Martin").assertExists()
    }

    @Test
    fun job2_linesToggleAndSelectionIsKeptForTheNextStart() {
        start()
        // PHOTO starts off, and the store already holds a card without it, so the first start
        // saved the card.
        node("PHOTO").assertIsOff()
        val store = SharedCardStore.standard(app)
        assertFalse(store.load()!!.vcard.contains("PHOTO"))
        click(email)
        click("PHOTO")
        // After turning the email off and PHOTO on, exclude holds exactly the email line and
        // include holds one PHOTO line.
        val saved = store.load()!!
        assertEquals(listOf(email), saved.exclude)
        assertTrue(saved.include.single().startsWith("PHOTO"))
        assertFalse(saved.vcard.contains(email))
        // The photo makes the card too large for a QR code.
        node(app.getString(R.string.qr_too_large)).assertExists()
        start()
        // The restart reads the saved selection back.
        node(email).assertIsOff()
        node("PHOTO").assertIsOn()
    }

    @Test
    fun job3_sharedAndViewedCardsShowInOther_unreadableFallsBackToMine() {
        val bob = File("stubs/contacts/bob.vcf").readText()
        val link = "vcardr://card?data=" + Base64.encodeToString(bob.toByteArray(), Base64.NO_WRAP)
        // Four routes carry the same card: inline text, a stream uri, a file view and a base64
        // deep link. Each must show Bob in the Other slot.
        val intents = listOf(
            Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_TEXT, bob),
            Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/as_vcard/bob")),
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File("stubs/contacts/bob.vcf").absoluteFile)),
            Intent(Intent.ACTION_VIEW, Uri.parse(link)),
        )
        for (intent in intents) {
            start(intent)
            node("FN:Bob Okafor").assertExists()
            node("Other").assertIsSelected()
        }
        // Text with no vCard in it cannot be read, so the screen falls back to Mine and the
        // profile card.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no card here"))
        node(camille).assertExists()
        node("Mine").assertIsSelected()
        // A vCard 2.1 whose quoted-printable value is cut off still shows.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "BEGIN:VCARD\nVERSION:2.1\nFN:Zoe\nNOTE;ENCODING=QUOTED-PRINTABLE:Caf=C3=A\nEND:VCARD\n"))
        node("FN:Zoe").assertExists()
    }

    @Test
    fun job5_switchSlots_emptyOtherOpensPickerAndKeepsMyCardUntilAnswered() {
        val activity = start().get()
        // The Other slot is empty here, so tapping it opens the contact picker.
        click("Other")
        // While the picker is open the last card stays shown; cancelling goes back to MINE.
        node(camille).assertExists()
        pick(activity, null)
        node("Mine").assertIsSelected()
        click("Other")
        pick(activity, contact(2))
        node("FN:Bob Okafor").assertExists()
        click("Mine")
        node(camille).assertExists()
        click("Other")
        node("FN:Bob Okafor").assertExists()
        // Once Other holds Bob, switching back to it reuses the card and starts no second picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun permissionBranchOfUpdateDisplayed_mineWithoutCardOrPermissionShowsThePrompt() {
        // The shared card still shows without permission. Only Mine, which has no card, needs the
        // prompt.
        start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, File("stubs/contacts/bob.vcf").readText()), readContacts = false)
        node("FN:Bob Okafor").assertExists()
        click("Mine")
        node(app.getString(R.string.permission_body)).assertExists()
    }

    @Test
    fun job6_themeCyclesAndIsKept() {
        start()
        // Each tap on the theme button moves it on, here from System to Dark to Light. The last
        // choice is saved as "light".
        rule.onNodeWithContentDescription("System").performClick()
        rule.onNodeWithContentDescription("Dark").performClick()
        rule.onNodeWithContentDescription("Light").assertExists()
        assertEquals("light", prefs.getString("theme", null))
        start()
        rule.onNodeWithContentDescription("Light").assertExists()
    }

    @Test
    fun darkModeTakesTheRolesItDoesNotBlendFromTheDarkScheme() {
        // A plain ComponentActivity isolates VCardrTheme from MainActivity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var scheme: ColorScheme? = null
        activity.setContent { VCardrTheme(ThemeMode.DARK) { scheme = MaterialTheme.colorScheme } }
        rule.waitForIdle()
        val night = dynamicDarkColorScheme(activity)
        // In DARK mode these three roles must equal the device's dynamic dark scheme exactly.
        assertEquals(night.run { listOf(onPrimary, primaryContainer, surfaceContainer) }, scheme!!.run { listOf(onPrimary, primaryContainer, surfaceContainer) })
    }

    @Test
    fun job7_pullToRefreshRereadsMyCard() {
        start()
        // The key changes after the card is shown, so Bob only appears if the refresh reads the
        // contact again.
        prefs.edit().putString("lookupKey", "bob").commit()
        // Dragging from the VCARD node to 800 px below the content's bottom triggers
        // pull-to-refresh.
        node("VCARD").performTouchInput { swipeDown(endY = bottom + 800f) }
        rule.waitForIdle()
        node("FN:Bob Okafor").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job8_qrPanelCoversAndReveals_brightnessTogglesAndResets() {
        val controller = start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:+33 1 23 45 67 89\nEND:VCARD\n"))
        val window = controller.get().window
        // substring = true matches any content description that contains "QR code of".
        val qr = rule.onNodeWithContentDescription("QR code of", substring = true)
        qr.performClick()
        // Tapping the QR raises window brightness to full (1f).
        assertEquals(1f, window.attributes.screenBrightness)
        // Dragging the panel up covers the QR and resets the brightness.
        node("FN:Ann Lee").performTouchInput { swipeUp(endY = top - 600f) }
        rule.waitForIdle()
        // -1f is BRIGHTNESS_OVERRIDE_NONE, so the window is back on the system brightness.
        assertEquals(-1f, window.attributes.screenBrightness)
        // Covered hides the whole QR, though this card's two lines take only the top of its place.
        val place = qr.fetchSemanticsNode().boundsInWindow
        val shown = shot(window.decorView)
        // Counts pixels with red below 128 in the lower half of the QR's bounds. This skips the
        // card's two lines at the top, and a count of 0 means no dark module shows through the
        // cover.
        val dark = (place.center.y.toInt() until place.bottom.toInt()).sumOf { y ->
            (place.left.toInt() until place.right.toInt()).count { x -> Color.red(shown.getPixel(x, y)) < 128 }
        }
        assertEquals(0, dark)
        rule.onNodeWithContentDescription("Reveal the QR code").performClick()
        // Revealing flips the button's description to Cover.
        rule.onNodeWithContentDescription("Cover the QR code").assertExists()
        qr.performClick()
        assertEquals(1f, window.attributes.screenBrightness)
        // Pausing and stopping the activity also drops the brightness override.
        controller.pause().stop()
        assertEquals(-1f, window.attributes.screenBrightness)
    }

    @Test
    fun job9_resetLinkAsksThenForgetsTheSavedContactAndWidgetCard() {
        val reset = Intent(Intent.ACTION_VIEW, Uri.parse("vcardr://reset"))
        // With Bob saved, cancelling the reset must leave his card on screen.
        prefs.edit().putString("lookupKey", "bob").commit()
        start(reset)
        click("Cancel")
        node("FN:Bob Okafor").assertExists()
        // A saved card with one excluded line lets the test check that the reset clears it.
        SharedCardStore.standard(app).save(SharedCard("BEGIN:VCARD\nEND:VCARD", "x", listOf(email), 1))
        start(reset)
        node("Reset vCardr?").assertExists()
        click("Reset")
        // After the reset, the lookup key is gone, the profile card shows again and exclude is
        // empty.
        assertNull(prefs.getString("lookupKey", null))
        node(camille).assertExists()
        assertEquals(emptyList<String>(), SharedCardStore.standard(app).load()!!.exclude)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job10_wordmarkIntroPlaysOnceNotWithReducedMotion_tapReplays() {
        // setDurationScale is reached by reflection. Setting it to 0 makes the system report that
        // animations are off, as with reduced motion.
        val scale = ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java)
        scale.invoke(null, 0f)
        try {
            start()
            // With motion off, the intro is not marked as played.
            assertFalse(prefs.getBoolean("wordmarkIntroPlayed", false))
        } finally {
            // The scale is restored in finally so later starts run with normal motion even if an
            // assertion fails.
            scale.invoke(null, 1f)
        }
        val view = start().get().window.decorView
        // The second start, with motion on, plays the intro and records it.
        assertTrue(prefs.getBoolean("wordmarkIntroPlayed", false))
        val rest = shot(view)
        // The test advances the clock by hand so the frame 1000 ms after the tap can be compared
        // with the resting frame.
        rule.mainClock.autoAdvance = false
        node("vCardr").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        assertFalse(rest.sameAs(shot(view)))
    }

    @Test
    fun deepLinkAndShareParsing() {
        val repo = ContactRepository(app)
        val card = "BEGIN:VCARD\nNOTE:~~~???\nEND:VCARD\n"
        val standard = Base64.encodeToString(card.toByteArray(), Base64.NO_WRAP)
        // This card text is chosen so its standard Base64 contains both '+' and '/', and the
        // replacements below change something.
        assertTrue('+' in standard && '/' in standard)
        // A '+' read back as a space, and the URL-safe alphabet, both decode.
        assertEquals(card, repo.decodeDeepLink(Uri.parse("vcardr://card?data=" + standard.replace("+", "%20"))))
        assertEquals(card, repo.decodeDeepLink(Uri.parse("vcardr://card?data=" + standard.replace('+', '-').replace('/', '_'))))
        // Unpadded URL-safe Base64 must decode as well.
        assertEquals(card, repo.decodeDeepLink(Uri.parse("vcardr://card?data=" + Base64.encodeToString(card.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))))
        // A link with no data parameter yields null.
        assertNull(repo.decodeDeepLink(Uri.parse("vcardr://card")))
        // A data value of 262148 characters is rejected with null.
        assertNull(repo.decodeDeepLink(Uri.parse("vcardr://card?data=" + "A".repeat(262148))))
        // Shared text of "BEGIN:VCARD" followed by 262144 more characters loads nothing.
        assertNull(repo.loadFromIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "BEGIN:VCARD" + "x".repeat(262144))))
    }
}
