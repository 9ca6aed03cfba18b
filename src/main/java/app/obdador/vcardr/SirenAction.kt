/*
 * Holds one Siren action: its name, target href, a method that defaults to GET, and its input
 * fields.
 */
package app.obdador.vcardr

data class SirenAction(
    val name: String,
    val href: String,
    val method: String = "GET",
    val classes: List<String> = emptyList(),
    val title: String? = null,
    val description: String? = null,
    val type: String? = null,
    val fields: List<SirenField> = emptyList(),
)
