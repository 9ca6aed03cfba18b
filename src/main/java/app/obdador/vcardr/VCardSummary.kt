/*
 * Optional name and org plus detail strings; empty when all three are unset.
 */
package app.obdador.vcardr

data class VCardSummary(
    val name: String? = null,
    val org: String? = null,
    val details: List<String> = emptyList(),
) {
    val isEmpty: Boolean get() = name == null && org == null && details.isEmpty()
}
