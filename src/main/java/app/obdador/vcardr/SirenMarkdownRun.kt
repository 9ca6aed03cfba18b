package app.obdador.vcardr

/** Style-preserving representation of an inline Markdown fragment. */
internal data class SirenMarkdownRun(
    val text: String,
    val styles: Set<SirenMarkdownStyle> = emptySet(),
    val link: String? = null,
)
