/*
 * Reads event analysis progress and event branding out of Siren entities. Each required piece is
 * checked in turn, and a missing or malformed one makes the whole result null rather than partial.
 * Branding assets must be absolute http(s) links whose paths match fixed asset patterns. Both
 * theme variants need all five colours as #RRGGBB text. Progress parsing picks up branding from
 * the first child entity with the event-branding class, but bad branding only leaves that field
 * null.
 */
package app.obdador.vcardr

import androidx.compose.ui.graphics.Color
import java.net.URI

data class EventBranding(
    val iconHref: String,
    val bannerHref: String,
    val light: EventThemeVariant,
    val dark: EventThemeVariant
)

/**
 * The path segment before the file name must be exactly 64 lowercase hex characters, so uppercase
 * hex fails.
 */
private val iconPath =
    Regex("^/events/assets/[0-9a-f]{64}/icon\\.webp$")
private val bannerPath =
    Regex("^/events/assets/[0-9a-f]{64}/banner\\.webp$")
private val colourText = Regex("^#[0-9A-Fa-f]{6}$")

fun SirenEntity.eventAnalysisProgressOrNull(): EventAnalysisProgress? {
    if (!hasClass("event-analysis-progress")) return null
    val revision = longProperty("revision") ?: return null
    /**
     * Only the first child carrying both classes and the analysis rel is used as the disclosure.
     */
    val disclosure = entities.firstOrNull {
        it.hasClass("analysis-results") &&
            it.hasClass("disclosure") && it.rel.contains("analysis")
    } ?: return null
    val title = disclosure.title ?: return null
    val steps = disclosure.entities.filter { it.hasClass("analysis-step") }
    /**
     * A disclosure without any analysis-step children is treated as no progress at all.
     */
    if (steps.isEmpty()) return null
    return EventAnalysisProgress(
        revision = revision,
        title = title,
        collapsed = disclosure.hasClass("collapsed"),
        rows = steps,
        branding = entities.find {
            it.hasClass("event-branding")
        }?.eventBrandingOrNull(),
    )
}

fun SirenEntity.eventBrandingOrNull(): EventBranding? {
    if (!hasClass("event-branding")) return null
    // The first icon-rel link of type image/webp wins, even if a later one would pass the href
    // check.
    val icon = links.firstOrNull {
        it.rel.contains("icon") && it.type == "image/webp"
    } ?: return null
    val banner = links.firstOrNull {
        it.rel.contains("banner") && it.type == "image/webp"
    } ?: return null
    if (
        !validAssetHref(icon.href, iconPath) ||
        !validAssetHref(banner.href, bannerPath)
    ) {
        return null
    }
    val theme = stringMap(properties["theme"]) ?: return null
    val light = stringMap(theme["light"])?.themeVariantOrNull() ?: return null
    val dark = stringMap(theme["dark"])?.themeVariantOrNull() ?: return null
    return EventBranding(icon.href, banner.href, light, dark)
}

/**
 * Malformed URIs throw inside runCatching and count as invalid. An href with a user-info part, a
 * query such as ?v=1, or a fragment is rejected even when its path matches.
 */
private fun validAssetHref(href: String, pathPattern: Regex): Boolean =
    runCatching {
        val parsed = URI(href)
        parsed.isAbsolute &&
            parsed.host != null &&
            parsed.scheme in setOf("https", "http") &&
            parsed.userInfo == null &&
            parsed.rawQuery == null &&
            parsed.rawFragment == null &&
            pathPattern.matches(parsed.path)
    }.getOrDefault(false)

/**
 * A variant is built only when all five colours are present and well formed.
 */
private fun Map<String, Any>.themeVariantOrNull(): EventThemeVariant? {
    val accent = colour("accent") ?: return null
    val onAccent = colour("onAccent") ?: return null
    val accentContainer = colour("accentContainer") ?: return null
    val onAccentContainer = colour("onAccentContainer") ?: return null
    val surfaceTint = colour("surfaceTint") ?: return null
    return EventThemeVariant(
        accent, onAccent, accentContainer, onAccentContainer, surfaceTint
    )
}

private fun Map<String, Any>.colour(name: String): Color? {
    val text = this[name] as? String ?: return null
    if (!colourText.matches(text)) return null
    // The "#" is dropped, the hex is parsed, and full alpha is forced: "#1A2B3C" gives 0x1A2B3C,
    // then 0xFF1A2B3C, an opaque colour.
    return Color(text.drop(1).toLong(16) or 0xff000000L)
}

@Suppress("UNCHECKED_CAST")
private fun stringMap(value: Any?): Map<String, Any>? {
    val raw = value as? Map<*, *> ?: return null
    // Any non-String key rejects the whole map; the values are not checked before the unchecked
    // cast.
    if (raw.keys.any { it !is String }) return null
    return raw as Map<String, Any>
}
