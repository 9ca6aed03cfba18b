/*
 * Orders profiles by a wrapped comparator first and breaks its ties by display name, compared
 * case-insensitively in Locale.ROOT.
 */
package app.obdador.vcardr

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

class NameTiebreakComparator(private val previousComparator: Comparator<DirectoryProfile>) : Comparator<DirectoryProfile> {
    override fun compare(a: DirectoryProfile?, b: DirectoryProfile?): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else {
            // compareValues puts a null name or profile before any name; lowercasing makes "alice"
            // sort before "Bob".
            compareValues(a?.displayName?.lowercase(Locale.ROOT), b?.displayName?.lowercase(Locale.ROOT))
        }
    }
}
