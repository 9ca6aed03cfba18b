package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to an EventController; maps a Throwable to an EventState through directoryFailure.
 */
internal class DirectoryFailureReference(private val receiver: Any) : Function1<Throwable, EventState> {
    override fun invoke(error: Throwable): EventState = (receiver as EventController).directoryFailure(error)
}
