// Start command (stands for launching the app on a device): runs MainActivity under Robolectric with the
// stand-ins installed and an optional intent, writes PNGs of its windows and of a placed widget to
// target/start/ and prints the texts and content descriptions on screen. Its name is outside surefire's
// test patterns; run it with
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.action=ACTION]
//     [-Dstart.data=URI] [-Dstart.text=TEXT] [-Dstart.stream=URI] [-Dstart.extra.NAME=VALUE]
//     [-Dstart.readContacts=false]
package app.obdador.vcardr.stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.MainActivity
import app.obdador.vcardr.stubs.events.EventsServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIns.install(app, readContacts = System.getProperty("start.readContacts") != "false")
        // The events server stand-in; the debug build is pointed at it unless the run names another root.
        val events = EventsServer.start()
        val intent = Intent(app, MainActivity::class.java).apply {
            System.getProperty("start.action")?.let { action = it }
            System.getProperty("start.data")?.let { data = Uri.parse(it) }
            System.getProperty("start.text")?.let { putExtra(Intent.EXTRA_TEXT, it) }
            System.getProperty("start.stream")?.let { putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
            putExtra("app.obdador.vcardr.EVENT_API_BASE_URL", events.baseUrl)
            for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("start.extra.") })
                putExtra(name.removePrefix("start.extra."), System.getProperty(name))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The splash, the first load and the intro settle.
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForIdle()
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        writePng(activity.window.decorView, File(out, "window.png"))
        ShadowDialog.getShownDialogs().filter { it.isShowing }
            .forEachIndexed { i, dialog -> writePng(dialog.window!!.decorView, File(out, "dialog-${i + 1}.png")) }
        println("Texts on screen ([content descriptions]):")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        println("Widget texts:")
        placeWidgetAndSnapshot(app, File(out, "widget.png")).forEach(::println)
    }

    private fun writePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach(::printTexts)
    }
}
