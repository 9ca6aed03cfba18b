package app.obdador.vcardr

/** Inline styles a Markdown run can carry. */
internal enum class SirenMarkdownStyle {
    /**
     * Runs keep styles in a set, so they combine without duplicates.
     */
    Strong,
    Emphasis,
    Code,
}
