/*
 * Compose color set for an event theme: accent, its container, matching content colors and surface
 * tint.
 */
package app.obdador.vcardr

import androidx.compose.ui.graphics.Color

data class EventThemeVariant(
    val accent: Color,
    val onAccent: Color,
    val accentContainer: Color,
    val onAccentContainer: Color,
    val surfaceTint: Color,
)
