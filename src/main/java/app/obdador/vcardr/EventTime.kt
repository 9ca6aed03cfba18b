/*
 * Converts inclusive event dates to and from instant ranges in a named zone, and formats dates and
 * times for the given locale. An unparseable zone identifier falls back to UTC everywhere except
 * windowOrNull, which rejects it. windowOrNull and inclusiveDates undo each other.
 */
package app.obdador.vcardr

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object EventTime {
    fun isValidZone(identifier: String): Boolean = runCatching { ZoneId.of(identifier) }.isSuccess

    fun zone(identifier: String): ZoneId = runCatching { ZoneId.of(identifier) }.getOrDefault(ZoneId.of("UTC"))

    fun local(instant: Instant, timeZoneIdentifier: String): ZonedDateTime =
        instant.atZone(zone(timeZoneIdentifier))

    fun display(
        instant: Instant,
        timeZoneIdentifier: String,
        locale: Locale = Locale.getDefault(),
    ): String = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .format(local(instant, timeZoneIdentifier))

    fun displayDate(date: LocalDate, locale: Locale = Locale.getDefault()): String = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(date)

    fun windowOrNull(
        startDate: LocalDate,
        endDateInclusive: LocalDate,
        timezone: String,
    ): Pair<Instant, Instant>? {
        // Returns null if the range is reversed or the zone cannot be parsed. Equal start and end
        // dates are allowed.
        if (endDateInclusive.isBefore(startDate) || !isValidZone(timezone)) return null
        val eventZone = zone(timezone)
        val startsAt = startDate.atStartOfDay(eventZone).toInstant()
        // The end is exclusive and falls at the start of the day after the last date. So a one-day
        // event spans 24 hours, or 23 or 25 across a daylight-saving change.
        val endsAt = endDateInclusive.plusDays(1).atStartOfDay(eventZone).toInstant()
        return startsAt to endsAt
    }

    fun inclusiveDates(
        startsAt: Instant,
        endsAt: Instant,
        timezone: String,
    ): Pair<LocalDate, LocalDate> {
        val eventZone = zone(timezone)
        val startDate = startsAt.atZone(eventZone).toLocalDate()
        // Stepping back one nanosecond maps the exclusive end onto the last included day, not the
        // day after it.
        val endDate = endsAt.minusNanos(1).atZone(eventZone).toLocalDate()
        return startDate to endDate
    }
}
