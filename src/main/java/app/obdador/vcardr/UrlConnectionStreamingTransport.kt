/*
 * Runs a GET request on the IO dispatcher and passes its UTF-8 response body, line by line, to a
 * suspend callback. onResponse reports the status and content type before any line is delivered.
 * An error response whose body is problem JSON becomes an exception. Other error responses are
 * reported through onResponse and end the call without reading any lines. The connection's
 * lifetime is tied to the coroutine's job, so cancelling the job disconnects it.
 */
package app.obdador.vcardr

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

public class UrlConnectionStreamingTransport(
  private val allowInsecureLocal: Boolean = false,
) : EventStreamingTransport {
  override suspend fun open(
    url: String,
    headers: Map<String, String>,
    onResponse: (statusCode: Int, contentType: String?) -> Unit,
    onLine: suspend (line: String) -> Unit,
  ) {
    withContext(Dispatchers.IO) {
      require(url.startsWith("https://") || (allowInsecureLocal && url.startsWith("http://"))) { "Event API requires HTTPS" }
      val connection = URL(url).openConnection() as HttpURLConnection
      // Disconnecting unblocks a pending read when the coroutine is cancelled.
      val cancellation = coroutineContext.job.invokeOnCompletion { connection.disconnect() }
      try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        // This limits how long a single read may wait for data, so a stream that stays silent for
        // more than 20 seconds ends with a timeout.
        connection.readTimeout = 20_000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // Reading responseCode sends the request and blocks until the response headers arrive.
        val statusCode = connection.responseCode
        // For non-2xx responses the error stream is used, and it may be null.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        if (statusCode !in 200..299) {
          // Error bodies larger than 1 MiB are discarded.
          val body = stream?.let {
            BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader ->
              val text = reader.readText()
              if (text.toByteArray(Charsets.UTF_8).size > 1_048_576) "" else text
            }
          }.orEmpty()
          val contentType = connection.contentType
          // Parameters and case are ignored: "Application/Problem+JSON; charset=utf-8" reduces to
          // "application/problem+json", and any other type reduces to "".
          val problemMediaType = contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { value -> value == "application/problem+json" }
            .orEmpty()
          // A parse failure is reported with the status, e.g. "HTTP_404", while an
          // EventProblemException is rethrown unchanged.
          if (problemMediaType.isNotBlank() && body.isNotBlank()) {
            try {
              throw EventProblemException(EventSiren.parseProblem(body))
            } catch (error: EventProblemException) {
              throw error
            } catch (e: Exception) {
              throw EventServiceException("HTTP_$statusCode")
            }
          }
          onResponse(statusCode, connection.contentType)
          return@withContext
        }
        // On success, onResponse always runs before the first onLine call.
        onResponse(statusCode, connection.contentType)
        stream?.let { input ->
          BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            while (true) {
              // Cancellation is checked between lines; a read that is already blocked is released
              // by the disconnect registered above.
              coroutineContext.ensureActive()
              val line = reader.readLine() ?: break
              onLine(line)
            }
          }
        }
      } finally {
        // Disposing the handler stops a later job completion from disconnecting again.
        cancellation.dispose()
        connection.disconnect()
      }
    }
  }
}
