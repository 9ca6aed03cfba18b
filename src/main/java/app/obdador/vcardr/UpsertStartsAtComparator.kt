/*
 * Sorts event summaries by startsAt ascending; null summaries or times come before others.
 */
package app.obdador.vcardr

import java.util.Comparator

import kotlin.comparisons.compareValues

class UpsertStartsAtComparator : Comparator<EventSummary> {
    override fun compare(a: EventSummary?, b: EventSummary?): Int =
        compareValues(a?.startsAt, b?.startsAt)
}
