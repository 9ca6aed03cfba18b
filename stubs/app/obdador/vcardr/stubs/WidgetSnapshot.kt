// Stands for the home screen that hosts the app's widget (the widget host, over Robolectric's AppWidgetManager):
// it starts WorkManager as the system starts the app's androidx.startup provider, installs the widget provider,
// places (binds) one widget at a size, sends it APPWIDGET_UPDATE as a launcher does when a widget is placed, and
// reads back the views the host built from the widget's RemoteViews. placeWidgetAndSnapshot is the start
// command's view of the widget: a PNG of a placed widget and the texts it shows.
package app.obdador.vcardr.stubs

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.obdador.vcardr.MyCodeWidgetReceiver
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import java.io.File
import java.time.Duration

object WidgetHost {
    // Ids stay unique across the tests that share a sandbox, so an earlier test's Glance session never meets a
    // later test's widget.
    private var nextId = 1

    /** Places a widget of the app's provider, [sizeDp] square, and returns its id. */
    fun place(context: Context, sizeDp: Int = 200): Int {
        ContentProviderController.of(InitializationProvider()).create("${context.packageName}.androidx-startup")
        // A sandbox reused by a later test keeps the first test's WorkManager (a static), bound to that test's app.
        if (WorkManagerImpl.getInstance(context).applicationContext != context.applicationContext) {
            val config = Configuration.Builder().build()
            WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor)))
        }
        val manager = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, MyCodeWidgetReceiver::class.java)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        val id = nextId++
        val size = Bundle()
        for (key in listOf("appWidgetMinWidth", "appWidgetMaxWidth", "appWidgetMinHeight", "appWidgetMaxHeight")) size.putInt(key, sizeDp)
        check(manager.bindAppWidgetIdIfAllowed(id, provider, size))
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        return id
    }

    /**
     * Runs the main looper (Glance composes there, on delays) until widget [id] has views, laid out at its
     * placed size, that meet [until], and returns them; fails after 30 s.
     */
    fun await(context: Context, id: Int, until: (View) -> Boolean = { true }): View {
        val manager = AppWidgetManager.getInstance(context)
        val size = manager.getAppWidgetOptions(id)
        val density = context.resources.displayMetrics.density
        val width = View.MeasureSpec.makeMeasureSpec((size.getInt("appWidgetMinWidth") * density).toInt(), View.MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec((size.getInt("appWidgetMinHeight") * density).toInt(), View.MeasureSpec.EXACTLY)
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(manager).getViewFor(id)?.let { view ->
                view.measure(width, height)
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
                if (until(view)) return view
            }
            Thread.sleep(50)
        }
        error("widget $id was not drawn as expected")
    }

    /** The shown views under [root] (visible, with room on screen), depth first. */
    fun views(root: View): List<View> =
        if (root.visibility != View.VISIBLE || root.width == 0 || root.height == 0) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Texts, and [content descriptions], as shown under [root]. */
    fun texts(root: View): List<String> = views(root).flatMap { v ->
        listOfNotNull((v as? TextView)?.text?.toString(), v.contentDescription?.let { "[$it]" })
    }
}

/** Places a 200 dp widget, writes its PNG to [pngFile] and returns the texts it shows. */
fun placeWidgetAndSnapshot(context: Context, pngFile: File): List<String> {
    val view = WidgetHost.await(context, WidgetHost.place(context))
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    pngFile.parentFile?.mkdirs()
    pngFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return WidgetHost.texts(view)
}
