/*
 * Opens url with headers, passing response details to onResponse and each line to onLine.
 */
package app.obdador.vcardr

interface EventStreamingTransport {
    suspend fun open(
        url: String,
        headers: Map<String, String>,
        onResponse: (Int, String?) -> Unit,
        onLine: suspend (String) -> Unit,
    )
}
