/*
 * Applies an event's branding colors over the current Material color scheme, choosing the light or
 * dark variant from how bright the current background is, and finds that branding anywhere in a
 * Siren entity tree.
 */
package app.obdador.vcardr

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

@Composable
fun EventBrandingTheme(
    branding: EventBranding?,
    content: @Composable () -> Unit,
) {
    // Without branding the surrounding theme is left exactly as it is.
    if (branding == null) {
        content()
        return
    }
    val base = MaterialTheme.colorScheme
    // A background with luminance below 0.5, such as near-black, selects the dark variant; white,
    // at luminance 1.0, selects the light one.
    val dark = base.background.luminance() < 0.5f
    val variant = if (dark) branding.dark else branding.light
    // At 6% alpha the tint only shades each surface: over an opaque white background the result is
    // 94% white and 6% tint, and still opaque.
    val tint = variant.surfaceTint.copy(alpha = 0.06f)
    val scheme = base.copy(
        primary = variant.accent,
        onPrimary = variant.onAccent,
        primaryContainer = variant.accentContainer,
        onPrimaryContainer = variant.onAccentContainer,
        background = tint.compositeOver(base.background),
        surface = tint.compositeOver(base.surface),
        surfaceVariant = tint.compositeOver(base.surfaceVariant),
        surfaceTint = variant.surfaceTint,
    )
    // Typography and shapes are passed on from the enclosing theme, so only colors change.
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = content,
    )
}

/**
 * Search is depth-first: the entity's own branding wins, then each child subtree in list order,
 * and the first non-null result is returned.
 */
fun SirenEntity.eventBrandingDeepOrNull(): EventBranding? =
    eventBrandingOrNull() ?: entities.firstNotNullOfOrNull {
        it.eventBrandingDeepOrNull()
    }
