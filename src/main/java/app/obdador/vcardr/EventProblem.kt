/*
 * Holds one problem report: type, title and status are required, and every other field defaults to
 * null or empty.
 */
package app.obdador.vcardr

data class EventProblem(
    val type: String,
    val title: String,
    val status: Int,
    val detail: String? = null,
    val instance: String? = null,
    val errors: List<ProblemFieldError> = emptyList(),
    val siren: SirenEntity? = null,
    val action: String? = null,
)
