/*
 * Wraps content in a MaterialTheme whose colours crossfade between a light and a dark scheme. The
 * mode decides the dark flag. On Android 12 (API level S) and later, both schemes come from the
 * device's dynamic colours; on older versions they come from the fixed palettes below. An animated
 * progress value then blends a few colour roles on each recomposition while it runs.
 */
package app.obdador.vcardr

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

/**
 * Light palette used below Android 12; roles not listed keep the Material defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3A4A8C),
    background = Color(0xFFFAFAFC),
    onBackground = Color(0xFF17171C),
    surface = Color(0xFFFAFAFC),
    onSurface = Color(0xFF17171C),
    surfaceVariant = Color(0xFFE7E0EC),
    onSurfaceVariant = Color(0xFF5C5C66),
)

/**
 * Dark counterpart, used under the same condition.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFAAB8F0),
    background = Color(0xFF0E0E12),
    onBackground = Color(0xFFEDEDF2),
    surface = Color(0xFF0E0E12),
    onSurface = Color(0xFFEDEDF2),
    surfaceVariant = Color(0xFF2A2A33),
    onSurfaceVariant = Color(0xFFA0A0AC),
)

@Composable
fun VCardrTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM follows the device's night setting; LIGHT and DARK ignore it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val context = LocalContext.current
    // Both schemes are always built, even though only one mode is active, so the crossfade has two
    // ends to blend between.
    val dynamicLight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val light = if (dynamicLight) dynamicLightColorScheme(context) else LightColors
    val dynamicDark = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val night = if (dynamicDark) dynamicDarkColorScheme(context) else DarkColors
    // Moves toward 1 for dark and 0 for light over 350 ms, so a mode change eases across instead
    // of jumping.
    val darkProgress by animateFloatAsState(
        targetValue = if (dark) 1f else 0f,
        animationSpec = tween(durationMillis = 350),
        label = "themeCrossfade",
    )
    // Only these seven roles are blended; at progress 0.5 each sits halfway between its light and
    // dark value. Every other role takes the chosen mode's value at once.
    MaterialTheme(
        colorScheme = (if (dark) night else light).copy(
            primary = lerp(light.primary, night.primary, darkProgress),
            background = lerp(light.background, night.background, darkProgress),
            onBackground = lerp(light.onBackground, night.onBackground, darkProgress),
            surface = lerp(light.surface, night.surface, darkProgress),
            onSurface = lerp(light.onSurface, night.onSurface, darkProgress),
            surfaceVariant = lerp(light.surfaceVariant, night.surfaceVariant, darkProgress),
            onSurfaceVariant = lerp(light.onSurfaceVariant, night.onSurfaceVariant, darkProgress),
        ),
        content = content,
    )
}
