/*
 * Events that can start a presentation; only Enter drives animatesOnEnter.
 */
package app.obdador.vcardr

internal enum class SirenPresentationTrigger(val wire: String) {
    Enter("enter"),
    Insert("insert"),
    Update("update"),
    Remove("remove"),
}
