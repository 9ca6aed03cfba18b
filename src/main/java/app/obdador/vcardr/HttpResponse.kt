/*
 * Holds an HTTP status code, the body text and an optional content type.
 */
package app.obdador.vcardr

data class HttpResponse(
    val code: Int,
    val body: String,
    val contentType: String? = null,
)
