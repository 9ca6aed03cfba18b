@file:JvmName("EventProfileAssetsStoreKt")

package app.obdador.vcardr

/**
 * Groups of four: "ABCDEFGHI" becomes "ABCD EFGH I".
 */
fun formatFingerprint(value: String): String =
    value.chunked(4).joinToString(" ")
