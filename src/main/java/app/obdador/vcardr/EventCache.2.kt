package app.obdador.vcardr

import java.time.Instant

// Keeps only profiles with consent still valid, and none once the event has ended or closed.
fun CachedEvent.pruned(now: Instant): CachedEvent = copy(
    profiles = if (event.endsAt.isAfter(now) && event.status != EventStatus.CLOSED) {
        // Consent ending exactly at now counts as expired, because isAfter is strict.
        profiles.filter { it.consentUntil.isAfter(now) }
    } else {
        emptyList()
    },
)
