package app.obdador.vcardr

/** A Siren link reachable from an entity. */
data class SirenLink(
    val rel: List<String>,
    val href: String,
    val classes: List<String> = emptyList(),
    val title: String? = null,
    val type: String? = null,
) {
    /**
     * Matches rel values exactly, with case sensitivity.
     */
    fun hasRel(value: String): Boolean = value in rel
}
