/*
 * Sends a POST request with raw body bytes and headers, and signals failure by throwing
 * IOException.
 */
package app.obdador.vcardr

import java.io.IOException

interface HttpTransport {
    @Throws(IOException::class)
    fun post(
        url: String,
        body: ByteArray,
        headers: Map<String, String>,
    ): HttpResponse
}
