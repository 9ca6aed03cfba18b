package app.obdador.vcardr

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to an EventController; maps a Throwable to an EventState through directoryFailure.
 */
internal class DirectoryFailureReference (receiver: Any) : FunctionReferenceImpl(1, receiver, EventController::class.java, "directoryFailure", "directoryFailure(Ljava/lang/Throwable;)Lapp/obdador/vcardr/EventState;", 0), Function1<Throwable, EventState> {
    override fun invoke(error: Throwable): EventState = (receiver as EventController).directoryFailure(error)
}
