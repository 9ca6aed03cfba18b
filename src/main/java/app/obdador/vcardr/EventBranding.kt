package app.obdador.vcardr

/**
 * Icon and banner hrefs plus separate light and dark theme variants.
 */
data class EventBranding(
    val iconHref: String,
    val bannerHref: String,
    val light: EventThemeVariant,
    val dark: EventThemeVariant
)
