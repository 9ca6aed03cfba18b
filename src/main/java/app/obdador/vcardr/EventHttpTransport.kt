/*
 * A single-method HTTP abstraction that a lambda can implement; the @Throws lets Java callers
 * catch IOException.
 */
package app.obdador.vcardr

import java.io.IOException

fun interface EventHttpTransport {
    @Throws(IOException::class)
    fun execute(
        method: String,
        url: String,
        body: ByteArray?,
        headers: Map<String, String>
    ): HttpResponse
}
