/*
 * Models a Siren entity tree and offers lookups over it. The typed property getters return null
 * when a value is missing or has another type; they never convert it.
 */
package app.obdador.vcardr

data class SirenEntity(
    val classes: List<String> = emptyList(),
    val properties: Map<String, Any?> = emptyMap(),
    val entities: List<SirenEntity> = emptyList(),
    val actions: List<SirenAction> = emptyList(),
    val links: List<SirenLink> = emptyList(),
    val title: String? = null,
    val rel: List<String> = emptyList(),
) {
    fun hasClass(value: String): Boolean = classes.contains(value)

    fun stringProperty(name: String): String? = properties[name] as? String

    fun booleanProperty(name: String): Boolean? = properties[name] as? Boolean

    /**
     * The safe cast matches only a boxed Long, so a property stored as an Int or Double yields
     * null.
     */
    fun longProperty(name: String): Long? = properties[name] as? Long

    fun action(name: String): SirenAction? = actions.firstOrNull { it.name == name }

    /**
     * Searches depth-first: this entity's own actions first, then each child subtree in list
     * order, returning the first match.
     */
    fun actionDeep(name: String): SirenAction? = action(name) ?: entities.firstNotNullOfOrNull { it.actionDeep(name) }

    fun link(relation: String): SirenLink? = links.firstOrNull { it.hasRel(relation) }

    /**
     * Falls back through presentationId, id and the self link href, in that order; otherwise it
     * joins classes and rel with dots, so classes [a, b], rel [item] and no title give
     * "a.b|item|".
     */
    fun presentationIdentity(): String = stringProperty("presentationId")
        ?: stringProperty("id")
        ?: link("self")?.href
        ?: "${classes.joinToString(".")}|${rel.joinToString(".")}|${title.orEmpty()}"
}
