/*
 * Distinguishes paragraphs, bulleted items and numbered items, which keep their number.
 */
package app.obdador.vcardr

sealed interface SirenMarkdownBlockKind {
    data object Paragraph : SirenMarkdownBlockKind

    data object UnorderedItem : SirenMarkdownBlockKind

    data class OrderedItem(val number: Int) : SirenMarkdownBlockKind
}
