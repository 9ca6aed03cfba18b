/*
 * A null entity, or one with both the event-draft and analyzing classes, only marks a Discovering
 * state reconnecting, and any other entity is accepted.
 */
package app.obdador.vcardr

internal fun EventScreenController.resumeDiscoveringOrAccept(
    authoritative: SirenEntity?,
) {
    if (authoritative != null && (!authoritative.hasClass("event-draft") || !authoritative.hasClass("analyzing"))) {
        acceptEntity(authoritative)
        return
    }
    val discovering = state as? EventScreenState.Discovering ?: return
    state = discovering.copy(reconnecting = true)
}
