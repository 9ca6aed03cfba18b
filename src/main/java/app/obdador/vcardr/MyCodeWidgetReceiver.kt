/*
 * Hands the home-screen widget broadcasts this receiver gets to a single MyCodeWidget instance,
 * which renders them.
 */
package app.obdador.vcardr

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MyCodeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MyCodeWidget()
}
