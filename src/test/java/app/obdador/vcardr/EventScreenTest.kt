/*
 * Drives event mode from start to finish. In setUp, each test starts and resets the events server
 * and installs StandIns. Then MainActivity is launched with the server's base URL passed in the
 * EVENT_API_BASE_URL extra. The tests work through the Compose UI by visible text, content
 * descriptions and test tags. Every wait allows up to 20 seconds, and click waits for an enabled
 * match, so each step tolerates asynchronous loading and running commands. What the UI sent is
 * checked by reading server.state back.
 */
package app.obdador.vcardr

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.StandIns
import app.obdador.vcardr.stubs.events.EventsDevice
import app.obdador.vcardr.stubs.events.EventsServer
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

// Event mode through MainActivity against the events server stand-in, one test a job.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EventScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var server: EventsServer
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // reset runs before every test, so each test begins from an empty server.
        server = EventsServer.start().apply { reset() }
        StandIns.install(app)
    }

    private fun launch(root: String = EventsServer.BASE_URL): ActivityController<MainActivity> =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("app.obdador.vcardr.EVENT_API_BASE_URL", root),
        ).setup()

    /**
     * With gone false, waits until at least one node contains the text; with gone true, waits
     * until none does.
     */
    private fun await(text: String, gone: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    private fun awaitQr(description: String, gone: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithContentDescription(description, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    // Waits for an enabled node: a button is disabled while a command runs.
    private fun click(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onLast picks the latest matching node, such as a confirm button shown over the button
        // that opened it. This is why steps click the same text twice. Nodes outside a scroll
        // container can make the scroll fail, so the scroll is wrapped in runCatching.
        rule.onAllNodes(hasText(text) and isEnabled()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    // This device (the app's own key) creates an event, then opens it from the events home.
    private fun openEvent(): Pair<ActivityController<MainActivity>, JSONObject> {
        // The event is created directly through the API with the app's own signing key. It starts
        // an hour ago and ends a day ahead, so it is in progress. The second element of the result
        // is the response JSON, which later steps read for inviteUrl.
        val created = EventApiClient(AndroidKeystoreEventSigner(), EventsServer.BASE_URL).call(
            "event.create",
            JSONObject().put("companyName", "Lumen Studio").put("eventName", "Launch Night").put("timezone", "Europe/Paris")
                .put("startsAt", Instant.now().minusSeconds(3_600).toString()).put("endsAt", Instant.now().plusSeconds(86_400).toString()),
        ).second
        val activity = launch()
        click("Event")
        click("Launch Night")
        await("Share my card")
        return activity to created
    }

    @Test
    fun homeShowsMarkdownFormsConfirmsAndGoesBackThenExits() {
        launch()
        click("Event")
        await("No events yet.")
        click("Create an event")
        // The second click submits the empty form, and the server answers with a field error.
        click("Create an event")
        await("Check this field")
        click("Bring my events from another device")
        click("Bring my events from another device")
        await("Link this device")
        rule.onNodeWithContentDescription("Back").performClick()
        await("No events yet.")
        // A second Back leaves event mode and returns to the main card screen.
        rule.onNodeWithContentDescription("Back").performClick()
        await("Camille Moreau")
    }

    @Test
    fun eventScreenPublishesSharesRevokesAndCloses() {
        val (controller, created) = openEvent()
        click("Share my card")
        // Opting in to the photo before confirming is what later places a photo of more than 100
        // bytes on the member's profile.
        click("Include my photo")
        click("Share my card")
        awaitQr("QR code of")
        rule.onNodeWithTag("eventBrandIcon").assertExists()
        // The event's icon and banner images have replaced their placeholders.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("v").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.state.events.values.single().members.single().profile!!.photo!!.size > 100)
        rule.onAllNodesWithContentDescription("QR code of", substring = true).onLast().performScrollTo().performClick()
        // Tapping the QR code raises the window brightness to full.
        assertEquals(1f, controller.get().window.attributes.screenBrightness)
        click("Share invite")
        // Share invite starts a chooser, and the intent wrapped inside it carries the invite URL
        // as its text.
        val chooser = shadowOf(controller.get()).nextStartedActivity
        @Suppress("DEPRECATION")
        assertEquals(created.getString("inviteUrl"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("Remove my card")
        click("Remove my card")
        awaitQr("QR code of", gone = true)
        click("Close the event")
        click("Close the event")
        await("No events yet.")
    }

    @Test
    fun liveUpdateShowsTheCardASecondDevicePublishes() {
        val (_, created) = openEvent()
        EventsDevice().run {
            // A second device joins with the token after the invite URL's last slash and publishes
            // a card, with no action taken in the app. The QR code must appear through a live
            // update alone.
            val id = join(created.getString("inviteUrl").substringAfterLast('/'))
            publish(id, "Dana Diaz", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dana Diaz\r\nEND:VCARD\r\n")
        }
        awaitQr("QR code of Dana Diaz")
        click("Your events")
        await("Your events: 1")
    }

    @Test
    fun publishingWithoutACardShowsTheServersFieldErrors() {
        // With contacts denied, the test types only a name, and the server rejects selectedVcard.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS)
        openEvent()
        click("Share my card")
        rule.onAllNodesWithText("Name").onLast().performTextInput("Ann")
        click("Share my card")
        await("Check your card")
        await("selectedVcard: This is not a vCard.")
    }

    @Test
    fun offlineFailsWithoutACopyThenShowsTheCachedEventAsStale() {
        // Nothing is expected to answer on port 9 here, so this root fails as offline.
        val away = "https://127.0.0.1:9/events"
        launch(away).also {
            click("Event")
            await("Events are currently unavailable.")
            // The activity is destroyed between phases. As a result, the third launch can only
            // show the event from the copy cached during the second.
            it.pause().stop().destroy()
        }
        openEvent().first.also {
            await("Live: cards appear")
            it.pause().stop().destroy()
        }
        launch(away)
        click("Event")
        await("No connection: showing the saved copy")
        await("Saved copy: it may be out of date.")
        await("Launch Night")
        // The saved copy must not claim to be live.
        await("Live: cards appear", gone = true)
    }

    @Test
    fun openPgpKeyIsImportedCheckedConfirmedUsedAndCleared() {
        // A key whose email addresses are not on the card is saved before the event is opened.
        EventProfileAssetsStore(app).save(OpenPgpPublicKey.parse(EventRulesTest.SAM_KEY.toByteArray()))
        val activity = openEvent().first.get()
        fun profile() = server.state.events.values.single().members.single().profile
        fun import(armor: String) {
            click("Import key")
            val file = File(app.cacheDir, "key.asc").apply { writeText(armor) }
            // Import key starts a picker for a result, and the test answers it with a file URI
            // pointing to the armored text.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A saved key none of whose emails is on my card is neither shown as in use nor sent.
        click("Share my card")
        await("Import key")
        click("Share my card")
        rule.waitUntil(20_000) { profile() != null }
        assertNull(profile()!!.publicKeyArmor)
        click("Update my card")
        import(EventRulesTest.CAMILLE_KEY)
        click("Save")
        // The fingerprint is shown in groups of four hex digits.
        await("B196 2A50 2347 02AE 5C11 5AB5 EEC3 894B 005F 824F")
        click("Update my card")
        // After the import, updating the card must send exactly the imported armor.
        rule.waitUntil(20_000) { profile()!!.publicKeyArmor == EventRulesTest.CAMILLE_KEY }
        click("Update my card")
        click("Remove key")
        import(EventRulesTest.SAM_KEY)
        // A key with no matching email is refused at import, and a dialog explains why.
        await("None of the key's email addresses is on your card.")
        click("OK")
        import("not a key")
        await("This file is not a valid OpenPGP public key.")
    }

    @Test
    fun rawSirenInspectorStepsIntoChildrenAndCopies() {
        val activity = launch().get()
        click("Event")
        await("No events yet.")
        click("SIREN")
        // Stepping into the first child moves the inspector one level deeper.
        rule.onNodeWithTag("sirenEntity-0").performScrollTo().performClick()
        rule.onNodeWithTag("sirenDepth-1").assertExists()
        rule.onNodeWithTag("sirenInspectorBack").performClick()
        click("Copy")
        rule.waitForIdle()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text is formatted JSON, with a space after each colon and comma.
        assertTrue(clip, clip.contains("\"class\": [\"screen\", \"events\"]"))
    }
}
