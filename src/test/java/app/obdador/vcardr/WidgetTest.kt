/*
 * Checks the home-screen widget through WidgetHost, which places a widget, waits for its rendered
 * view and lists the view's texts and child views. The content comes from
 * SharedCardStore.standard. With nothing stored, the widget shows an empty message, and tapping it
 * opens MainActivity. With a stored card, the widget shows a QR image, and qr decodes that image
 * with ZXing to compare it with the stored vCard.
 */
package app.obdador.vcardr

import android.app.Application
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import app.obdador.vcardr.stubs.StandIns
import app.obdador.vcardr.stubs.WidgetHost
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SharedCardStore.standard(app)

    @Test
    fun withoutCardShowsTheEmptyMessageAndATapOpensTheApp() {
        val view = WidgetHost.await(app, WidgetHost.place(app))
        assertEquals(listOf("vcardr.", app.getString(R.string.widget_empty_body)), WidgetHost.texts(view))
        WidgetHost.views(view).first { it.hasOnClickListeners() }.performClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun storedCardShowsItsQrCodeAndTheWordmark() {
        store.save(SharedCard("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nEND:VCARD\n", "Ann Lee", emptyList(), 1))
        val view = WidgetHost.await(app, WidgetHost.place(app))
        assertEquals(listOf("[QR code of Ann Lee]", "vcardr."), WidgetHost.texts(view))
        assertEquals(store.load()!!.vcard, qr(view))
        val images = WidgetHost.views(view).filterIsInstance<ImageView>()
        // The wordmark is identified by the resource id its drawable was created from.
        assertTrue(images.any { shadowOf(it.drawable).createdFromResId == R.drawable.vc_logo_mark })
    }

    @Test
    fun redrawsWhenTheAppReconcilesAChangedCard() {
        StandIns.install(app)
        store.save(SharedCard("BEGIN:VCARD\nVERSION:3.0\nFN:Camille\nEND:VCARD\n", "Camille", emptyList(), 1))
        val id = WidgetHost.place(app)
        val old = qr(WidgetHost.await(app, id))
        // My card from the contacts stand-in differs from the stored one: MainActivity stores the new selection
        // and pokes the widgets.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val payload = store.load()!!.vcard
        assertNotEquals(old, payload)
        // Waits until the redrawn widget's QR code decodes to the newly stored payload.
        WidgetHost.await(app, id) { qr(it) == payload }
    }

    private fun qr(view: View): String? {
        // The first ImageView that has a content description is taken to be the QR image.
        val image = WidgetHost.views(view).filterIsInstance<ImageView>().firstOrNull { it.contentDescription != null }
        // Returns null when there is no such image or its drawable is not a bitmap.
        val bitmap = (image?.drawable as? BitmapDrawable)?.bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The pixels pass through ZXing's luminance source and hybrid binarizer. decode throws
        // when it finds no QR code, so the test fails instead of returning null.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
