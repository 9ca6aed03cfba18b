/*
 * Holds one block's kind and styled runs; plainText joins their text unstyled.
 */
package app.obdador.vcardr

internal data class SirenMarkdownBlock(
    val kind: SirenMarkdownBlockKind,
    val runs: List<SirenMarkdownRun>,
) {
    val plainText: String
        get() = runs.joinToString(separator = "") { it.text }
}
