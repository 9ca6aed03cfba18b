package app.obdador.vcardr

/**
 * The persisted card the widget renders. [SharedCardStore] stores [vcard] as
 * base64-encoded UTF-8, and [exclude] and [include] as dot-separated lists of
 * base64-encoded entries.
 */
data class SharedCard(
    val vcard: String,
    val name: String?,
    val exclude: List<String>,
    val updatedAt: Long,
    val include: List<String> = emptyList(),
)
