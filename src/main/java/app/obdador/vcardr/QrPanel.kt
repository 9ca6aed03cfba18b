package app.obdador.vcardr

/**
 * The QR panel's display state: covered, or revealed showing the QR bitmap.
 */
private enum class QrPanel { Covering, Revealed }
