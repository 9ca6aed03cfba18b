/*
 * Replacement outcome: Replaced carries a SirenEntity; Missing and Ambiguous carry no data.
 */
package app.obdador.vcardr

sealed interface SirenReplacementResult {
    data class Replaced(val entity: SirenEntity) : SirenReplacementResult
    data object Missing : SirenReplacementResult
    data object Ambiguous : SirenReplacementResult
}
