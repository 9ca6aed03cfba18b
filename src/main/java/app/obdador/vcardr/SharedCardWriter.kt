package app.obdador.vcardr

/**
 * Keeps the widget's stored card in step with what the main app publishes.
 */
class SharedCardWriter(private val store: SharedCardStore) {

    /** Returns true when a rewrite of the shared file was triggered. */
    fun payloadDidChange(
        name: String,
        payload: String,
        exclude: List<String>,
        now: Long,
        include: List<String> = emptyList(),
    ): Boolean {
        val existing = store.load()
        if (existing != null && existing.vcard == payload &&
            existing.exclude == exclude && existing.include == include && existing.name == name
        ) return false

        store.save(
            SharedCard(
                vcard = payload,
                name = name,
                exclude = exclude,
                updatedAt = now,
                include = include,
            ),
        )
        return true
    }

    /**
     * The fields left unchecked when the stored exclude/include selection is
     * applied to [vcard].
     */
    fun restoredUnchecked(vcard: String): Set<Int> {
        val stored = store.load()
        return CardSelection.apply(
            vcard,
            exclude = stored?.exclude ?: emptyList(),
            include = stored?.include ?: emptyList(),
        ).unchecked
    }

    fun reconcile(name: String, fullVcard: String, now: Long): Boolean {
        val stored = store.load()
        val selection = CardSelection.apply(
            fullVcard,
            exclude = stored?.exclude ?: emptyList(),
            include = stored?.include ?: emptyList(),
        )
        return payloadDidChange(name, selection.payload, selection.exclude, now, selection.include)
    }

    fun clear() = store.clear()
}
