/*
 * Pairs a field identifier with a detail string, both non-null.
 */
package app.obdador.vcardr

data class ProblemFieldError(val field: String, val detail: String)
