package app.obdador.vcardr

import java.util.Comparator

import kotlin.comparisons.compareValues

// Own profiles sort before the others.
class MineFirstComparator : Comparator<DirectoryProfile> {
    /**
     * Reversed arguments put true first; null profiles or flags sort last.
     */
    override fun compare(a: DirectoryProfile?, b: DirectoryProfile?): Int =
        compareValues(b?.isMine, a?.isMine)
}
