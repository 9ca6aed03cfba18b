/*
 * Turns server-sent event stream lines into messages: accept buffers id, event and data fields
 * until a blank line dispatches them, and finish flushes what remains at stream end. Oversized
 * lines or events, too many fields, or a malformed id throw EventServiceException.
 */
package app.obdador.vcardr

internal class EventSseParser(private val maximumEventBytes: Int = 1024 * 1024) {
    private var id: String? = null
    private var event = ""
    private val data = mutableListOf<String>()
    private var dataBytes = 0
    private var fieldCount = 0

    fun accept(line: String): EventStreamMessage? {
        // A single line may exceed the event limit by up to 128 bytes before it is rejected.
        if (line.toByteArray().size > maximumEventBytes + 128) invalid()
        if (line.isEmpty()) return dispatch()
        if (line.startsWith(':')) return null
        fieldCount += 1
        // Comment lines are not counted, and the count resets only on dispatch, so this caps
        // fields per event.
        if (fieldCount > 128) invalid()
        val separator = line.indexOf(':')
        val name = if (separator < 0) line else line.substring(0, separator)
        var value = if (separator < 0) "" else line.substring(separator + 1)
        if (value.startsWith(' ')) value = value.substring(1)
        when (name) {
            "id" -> id = if (!value.contains('\u0000') && value.matches(Regex("^[A-Za-z0-9_-]{1,128}$"))) value else invalid()
            "event" -> event = value
            "data" -> {
                // Every data line after the first adds one byte for the joining newline.
                dataBytes += (if (data.isEmpty()) 0 else 1) + value.toByteArray().size
                if (dataBytes > maximumEventBytes) invalid()
                data += value
            }
        }
        return null
    }

    /**
     * Returns null only when nothing arrived since the last dispatch.
     */
    fun finish(): EventStreamMessage? = if (data.isEmpty() && id == null && event.isEmpty() && fieldCount == 0) null else dispatch()

    private fun dispatch(): EventStreamMessage? {
        // A block with no data lines yields null but still resets state; the event type defaults
        // to "message".
        val message = if (data.isEmpty()) null else EventStreamMessage(id, event.ifEmpty { "message" }, data.joinToString("\n"))
        id = null; event = ""; data.clear(); dataBytes = 0; fieldCount = 0
        return message
    }

    private fun invalid(): Nothing = throw EventServiceException("INVALID_EVENT_STREAM")
}
