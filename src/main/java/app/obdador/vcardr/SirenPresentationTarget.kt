/*
 * Which entities a directive animates, each paired with its wire string.
 */
package app.obdador.vcardr

internal enum class SirenPresentationTarget(val wire: String) {
    ContentEntities("content-entities"),
    ChildEntities("child-entities"),
}
