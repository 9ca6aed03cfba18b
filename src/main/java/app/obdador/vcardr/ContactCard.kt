package app.obdador.vcardr

/** A parsed contact card. [lookupKey] is the Android contact lookup key, if the card came from a contact. */
data class ContactCard(
    val name: String,
    val vcard: String,
    val lookupKey: String? = null,
)
