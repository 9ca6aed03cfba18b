/*
 * Persists one SharedCard in SharedPreferences. Save writes the vCard and each exclude and include
 * entry as base64 of UTF-8 text, joining list entries with dots. Load reverses this and returns
 * null until a vCard is stored. Standard base64 output never contains a dot, so the separator
 * cannot clash with entry text.
 */
package app.obdador.vcardr

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Base64-encoded storage of the card the widget shows.
 */
class SharedCardStore(private val prefs: SharedPreferences) {

    fun load(): SharedCard? {
        val encodedVCard = prefs.getString(KEY_VCARD, null) ?: return null
        val vcard = decode(encodedVCard)
        val exclude = when {
            prefs.getString(KEY_EXCLUDE_BLOCKS, null) != null ->
                decodeList(requireNotNull(prefs.getString(KEY_EXCLUDE_BLOCKS, null)))
            // Fall back to the older single-value "exclude" entry.
            prefs.getString(KEY_EXCLUDE, "") != null ->
                decode(requireNotNull(prefs.getString(KEY_EXCLUDE, ""))).let {
                    // The older entry is one base64 string whose decoded text is dot-separated; an
                    // empty decode gives no entries rather than one blank entry.
                    if (it.isEmpty()) emptyList() else it.split(".")
                }
            else -> emptyList()
        }
        // A missing include key reads as an empty string, which gives an empty list.
        val include = decodeList(prefs.getString(KEY_INCLUDE_BLOCKS, "") ?: "")
        return SharedCard(
            vcard = vcard,
            name = prefs.getString(KEY_NAME, null),
            exclude = exclude,
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0),
            include = include,
        )
    }

    fun save(card: SharedCard) {
        // Save always writes exclude_blocks, so later loads take that branch and ignore the older
        // key.
        prefs.edit()
            .putString(KEY_VCARD, encode(card.vcard))
            .putString(KEY_NAME, card.name)
            .putString(KEY_EXCLUDE_BLOCKS, encodeList(card.exclude))
            .putString(KEY_INCLUDE_BLOCKS, encodeList(card.include))
            .putLong(KEY_UPDATED_AT, card.updatedAt)
            .apply()
    }

    fun encode(value: String): String =
        Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decode(value: String): String =
        String(Base64.getDecoder().decode(value), Charsets.UTF_8)

    /**
     * For example, ["a", "b"] becomes "YQ==.Yg==".
     */
    private fun encodeList(values: List<String>): String =
        values.joinToString(".") { encode(it) }

    /**
     * The empty check matters because splitting an empty string yields one blank entry.
     */
    private fun decodeList(value: String): List<String> =
        if (value.isEmpty()) emptyList() else value.split(".").map { decode(it) }

    /**
     * Removes every key in this preferences file, so load returns null afterwards.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        const val PREFS_NAME = "widget_card"

        private const val KEY_VCARD = "vcard"
        private const val KEY_NAME = "name"
        private const val KEY_EXCLUDE = "exclude"
        private const val KEY_EXCLUDE_BLOCKS = "exclude_blocks"
        private const val KEY_INCLUDE_BLOCKS = "include_blocks"
        private const val KEY_UPDATED_AT = "updatedAt"

        fun standard(context: Context): SharedCardStore =
            SharedCardStore(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
