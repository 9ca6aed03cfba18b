/*
 * Describes one action input field, whose type defaults to text, with an optional value, a
 * required flag, a length limit and suggestions.
 */
package app.obdador.vcardr

data class SirenField(
    val name: String,
    val type: String = "text",
    val value: Any? = null,
    val title: String? = null,
    val classes: List<String> = emptyList(),
    val required: Boolean = false,
    val maxLength: Int? = null,
    val suggestions: List<String> = emptyList(),
)
