package app.obdador.vcardr

import org.junit.Assert.assertEquals
import org.junit.Test

// Pure rules under card mode: the lines' selection and the theme order.
class CardRulesTest {
    private val card = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEMAIL:ann@example.com\nPHOTO;ENCODING=b:AAAA\nEND:VCARD\n"

    @Test
    fun selectionDefaultsExclusionsAndInclusions() {
        // Defaults: the photo line (index 4) is off and left out.
        val defaults = CardSelection.apply(card, emptyList())
        assertEquals(setOf(4), defaults.unchecked)
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEMAIL:ann@example.com\nEND:VCARD\n", defaults.payload)
        // An excluded default line goes, an included consent line comes; names matching no such line are dropped.
        val chosen = CardSelection.apply(card, listOf("EMAIL:ann@example.com", "PHOTO;ENCODING=b:AAAA", "X:1"), listOf("PHOTO;ENCODING=b:AAAA", "FN:Ann"))
        assertEquals(setOf(3), chosen.unchecked)
        assertEquals(listOf("EMAIL:ann@example.com"), chosen.exclude)
        assertEquals(listOf("PHOTO;ENCODING=b:AAAA"), chosen.include)
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nPHOTO;ENCODING=b:AAAA\nEND:VCARD\n", chosen.payload)
    }

    @Test
    fun themeLeavesSystemForTheOppositeLookAndCyclesBack() {
        fun cycle(dark: Boolean) = generateSequence(ThemeMode.SYSTEM) { it.next(dark) }.take(4).toList()
        assertEquals(listOf(ThemeMode.SYSTEM, ThemeMode.DARK, ThemeMode.LIGHT, ThemeMode.SYSTEM), cycle(false))
        assertEquals(listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK, ThemeMode.SYSTEM), cycle(true))
        assertEquals(ThemeMode.SYSTEM, ThemeMode.fromKey("sepia"))
        assertEquals(ThemeMode.DARK, ThemeMode.fromKey(ThemeMode.DARK.key))
    }

    @Test
    fun aVersion21CardBecomes30WithItsQuotedLineBreaksEscaped() {
        val card = "BEGIN:VCARD\nVERSION:2.1\nNOTE;ENCODING=QUOTED-PRINTABLE:One=0D=0ATwo\nEND:VCARD\n"
        assertEquals(
            "BEGIN:VCARD\nVERSION:3.0\nNOTE:One\\nTwo\nEND:VCARD\n",
            VCard.normalizeToV3(card),
        )
    }
}
