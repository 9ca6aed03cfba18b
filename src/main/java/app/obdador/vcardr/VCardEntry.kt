/*
 * An immutable entry holding a line, its display text and two selection flags.
 */
package app.obdador.vcardr

public data class VCardEntry(
  val line: String,
  val displayLine: String,
  val toggleable: Boolean,
  val defaultSelected: Boolean,
)
