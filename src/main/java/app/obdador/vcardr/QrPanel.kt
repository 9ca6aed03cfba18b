package app.obdador.vcardr

/**
 * The QR panel's display state: covered, or revealed showing the QR bitmap.
 */
internal enum class QrPanel { Covering, Revealed }
