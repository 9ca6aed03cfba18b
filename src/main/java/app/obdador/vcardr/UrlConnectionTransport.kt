/*
 * Sends one blocking HTTP request with an optional body and returns its status, its whole UTF-8
 * body and its content type as an HttpResponse. post adds a JSON content type and delegates to
 * execute. Error statuses do not throw; the caller inspects the returned code.
 */
package app.obdador.vcardr

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

public class UrlConnectionTransport(
  private val allowInsecureLocal: Boolean = false,
) : HttpTransport, EventHttpTransport {
  @Throws(IOException::class)
  override fun post(url: String, body: ByteArray, headers: Map<String, String>): HttpResponse =
    execute("POST", url, body, headers + ("Content-Type" to "application/json"))

  @Throws(IOException::class)
  override fun execute(
    method: String,
    url: String,
    body: ByteArray?,
    headers: Map<String, String>,
  ): HttpResponse {
    require(url.startsWith("https://") || (allowInsecureLocal && url.startsWith("http://"))) { "Event API requires HTTPS" }
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = 15_000
      connection.readTimeout = 15_000
      headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }

      // A null or empty body sends no request body, and doOutput stays false.
      if (body != null && body.isNotEmpty()) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
      }

      val statusCode = connection.responseCode
      // If the error stream is null, the body becomes "" through orEmpty.
      val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
      return HttpResponse(
        code = connection.responseCode,
        body = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } }.orEmpty(),
        contentType = connection.contentType,
      )
    } finally {
      // Disconnect runs only after the body has been fully read, or after a failure.
      connection.disconnect()
    }
  }
}
