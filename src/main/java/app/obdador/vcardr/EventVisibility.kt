/*
 * A profile stays visible until its consent expires or the event ends, whichever comes first, and
 * never while the event is closed. Your own profile needs renewal when its consent expires before
 * the event ends.
 */
package app.obdador.vcardr

import java.time.Instant

object EventVisibility {
    fun deadline(profile: DirectoryProfile, event: EventSummary): Instant =
        minOf(profile.consentUntil, event.endsAt)

    fun isVisible(
        profile: DirectoryProfile,
        event: EventSummary,
        at: Instant,
    ): Boolean = at.isBefore(deadline(profile, event)) && event.status != EventStatus.CLOSED

    fun needsRenewal(profile: DirectoryProfile, event: EventSummary): Boolean =
        profile.isMine && profile.consentUntil.isBefore(event.endsAt)
}
