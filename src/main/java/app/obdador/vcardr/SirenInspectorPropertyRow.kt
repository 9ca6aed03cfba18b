/*
 * One inspector row: a property path with its value, an optional colour and an optional icon.
 */
package app.obdador.vcardr

data class SirenInspectorPropertyRow(
    val path: String,
    val value: Any?,
    val colourRgba: Long?,
    val icon: SirenPresentationIcon?,
)
