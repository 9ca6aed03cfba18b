/*
 * Masks uiMode's night bits; only UI_MODE_NIGHT_YES counts as dark.
 */
package app.obdador.vcardr

import android.content.res.Configuration

object SystemAppearance {
    fun isDark(uiMode: Int): Boolean =
        (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
