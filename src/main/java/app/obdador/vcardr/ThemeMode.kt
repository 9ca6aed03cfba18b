/*
 * Lists the three theme choices, each with a stored key, label string and icon, and defines how a
 * toggle cycles through them.
 */
package app.obdador.vcardr

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.ui.graphics.vector.ImageVector

enum class ThemeMode(val key: String, @param:StringRes val labelRes: Int, val icon: ImageVector) {
    SYSTEM("system", R.string.theme_system, Icons.Filled.Contrast),
    LIGHT("light", R.string.theme_light, Icons.Filled.LightMode),
    DARK("dark", R.string.theme_dark, Icons.Filled.DarkMode);

    /**
     * The first step away from SYSTEM always switches to the look opposite the system's. With a
     * dark system the cycle is SYSTEM, LIGHT, DARK; with a light one it is SYSTEM, DARK, LIGHT.
     */
    fun next(systemIsDark: Boolean): ThemeMode = when (this) {
        SYSTEM -> if (systemIsDark) LIGHT else DARK
        LIGHT -> if (systemIsDark) DARK else SYSTEM
        DARK -> if (systemIsDark) SYSTEM else LIGHT
    }

    companion object {
        /**
         * A null or unknown key falls back to SYSTEM.
         */
        fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
