package app.obdador.vcardr

/** A server-supplied icon token: the icon system and the icon name. */
data class SirenPresentationIcon(
    val system: String,
    val name: String,
)
