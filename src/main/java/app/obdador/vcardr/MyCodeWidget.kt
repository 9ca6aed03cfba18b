package app.obdador.vcardr

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlin.math.min

/**
 * Home-screen widget showing the user's stored card as a QR code.
 *
 * Uses [SizeMode.Exact] so the QR scales with the widget's actual size;
 * the rendered bitmap is capped at 512 px.
 *
 * The widget reads only from [SharedCardStore.standard]; without a stored
 * card it shows an empty state.
 *
 * Tapping anywhere on the widget launches [MainActivity].
 */
class MyCodeWidget : GlanceAppWidget() {

    /**
     * Exact mode recomposes for the widget's actual size, so LocalSize below reports real
     * dimensions rather than a size bucket.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val store = SharedCardStore.standard(context)
        val prefs = context.getSharedPreferences(SharedCardStore.PREFS_NAME, Context.MODE_PRIVATE)
        provideContent {
            // provideGlance runs once per session, and update() on a running session only
            // recomposes it: the card is read here, and again whenever the stored card changes.
            val card by produceState(store.load()) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> value = store.load() }
                prefs.registerOnSharedPreferenceChangeListener(listener)
                awaitDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            GlanceTheme {
                card.let { if (it == null) EmptyContent() else CodeContent(it) }
            }
        }
    }

    @Composable
    private fun CodeContent(card: SharedCard) {
        val ctx = LocalContext.current
        val size = LocalSize.current
        // Leave room for the 8 dp root padding on each side and for the 18 dp wordmark below.
        val edgeDp = min(size.width.value, size.height.value - 18f) - 16f
        // Example: a 200×150 dp widget at density 2.75 gives edgeDp 116 and 319 px; a 300 dp
        // square at density 3 gives 798 px, capped to 512.
        val qrSidePx = (ctx.resources.displayMetrics.density * edgeDp).toInt().coerceAtMost(512)
        // On a widget under 16 dp wide or 34 dp tall, the side is zero or negative, so generation
        // is skipped; a null bitmap shows the fallback text.
        val bitmap = if (qrSidePx > 0) QrCodes.generate(card.vcard, qrSidePx) else null
        Column(
            modifier = rootModifier(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (bitmap != null) {
                // The box is sized in dp while the bitmap may be capped at 512 px, so fillMaxSize
                // scales the image up. White backing keeps a light margin around the code on any
                // theme.
                Box(
                    modifier = GlanceModifier
                        .size(edgeDp.dp)
                        .background(ColorProvider(Color.White))
                        .cornerRadius(14.dp)
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null card name becomes an empty string in the description.
                    Image(
                        provider = ImageProvider(bitmap),
                        contentDescription = ctx.getString(R.string.qr_content_description, card.name.orEmpty()),
                        modifier = GlanceModifier.fillMaxSize(),
                    )
                }
            } else {
                Text(
                    text = ctx.getString(R.string.qr_too_large),
                    style = TextStyle(textAlign = TextAlign.Center),
                )
            }
            Wordmark()
        }
    }

    @Composable
    private fun EmptyContent() {
        val ctx = LocalContext.current
        Column(
            modifier = rootModifier(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unlike the code layout, the wordmark sits above the message here.
            Wordmark()
            Text(
                text = ctx.getString(R.string.widget_empty_body),
                modifier = GlanceModifier.padding(top = 4.dp),
                style = TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }

    /** Full-size themed background that opens [MainActivity] on tap. */
    @Composable
    private fun rootModifier(): GlanceModifier =
        GlanceModifier.fillMaxSize().background(GlanceTheme.colors.widgetBackground)
            .padding(8.dp)
            .clickable(actionStartActivity<MainActivity>())

    @Composable
    private fun Wordmark() {
        Row {
            // The logo is decorative; the text beside it carries the name.
            Image(
                provider = ImageProvider(R.drawable.vc_logo_mark),
                contentDescription = null,
                modifier = GlanceModifier.size(18.dp),
            )
            Text(
                text = "vcardr.",
                modifier = GlanceModifier.padding(start = 4.dp),
                style = TextStyle(fontSize = 13.sp, color = GlanceTheme.colors.onSurface),
            )
        }
    }
}
