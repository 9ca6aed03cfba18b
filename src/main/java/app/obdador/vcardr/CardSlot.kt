package app.obdador.vcardr

/// One of the two card slots.
enum class CardSlot { MINE, OTHER }
