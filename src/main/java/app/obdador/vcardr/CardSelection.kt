package app.obdador.vcardr

/// A user's selection over one vCard: the text to send, the toggles left
/// unchecked, and the excluded and included property lines.
data class CardSelection(
    /// The vCard text without the unchecked toggleable entries.
    val payload: String,
    /// Indices of toggleable entries left unchecked: excluded default-selected
    /// entries and consent-gated entries that were not included.
    val unchecked: Set<Int>,
    /// Property lines of default-selected entries to strip.
    val exclude: List<String>,
    /// Property lines of consent-gated entries the user checked.
    val include: List<String>
) {
    companion object {
        /// Keeps only exclusions that match a default-selected toggleable line and
        /// grants that match a consent-gated toggleable line, then builds the
        /// payload from every entry that is not toggleable or not unchecked.
        fun apply(full: String, exclude: List<String>, include: List<String> = emptyList()): CardSelection {
            val entries = VCard.entries(full)
            val defaultLines = entries.filter { it.toggleable && it.defaultSelected }.map { it.line }.toSet()
            val consentLines = entries.filter { it.toggleable && !it.defaultSelected }.map { it.line }.toSet()
            // Unmatched names are dropped silently; an include naming a default-selected line is
            // ignored.
            val keptExclude = exclude.filter { it in defaultLines }
            val keptInclude = include.filter { it in consentLines }
            // With an empty include list, every consent-gated entry is unchecked and left out of
            // the payload.
            val unchecked = entries.withIndex()
                .filter { (_, e) ->
                    e.toggleable && if (e.defaultSelected) e.line in keptExclude.toSet() else e.line !in keptInclude.toSet()
                }
                .map { it.index }
                .toSet()
            val payload = buildString {
                entries.forEachIndexed { i, e ->
                    val droppedAtSource = e.toggleable && i in unchecked
                    // Non-toggleable lines are always kept, and every kept line ends with '\n', so
                    // the payload ends with a newline.
                    if (!droppedAtSource) append(e.line).append('\n')
                }
            }
            return CardSelection(payload, unchecked, keptExclude, keptInclude)
        }
    }
}
