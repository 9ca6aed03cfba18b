package app.obdador.vcardr

import android.content.Context
import androidx.glance.appwidget.updateAll

// Re-renders every placed instance of the home-screen widget.
internal suspend fun pokeWidgetsBody(context: Context) {
    // Builds a new widget instance on each call and suspends while updating.
    MyCodeWidget().updateAll(context)
}
