/*
 * An exception that carries a code; its message defaults to that code.
 */
package app.obdador.vcardr

class EventServiceException(
    val code: String,
    message: String = code,
) : Exception(message)
