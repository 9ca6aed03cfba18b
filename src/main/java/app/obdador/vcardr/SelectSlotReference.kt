/*
 * Passes each CardSlot it is invoked with straight to the held activity's selectSlot.
 */
package app.obdador.vcardr

// Bound reference to MainActivity.selectSlot.
internal class SelectSlotReference(private val receiver: MainActivity) : (CardSlot) -> Unit {
    override fun invoke(slot: CardSlot) = receiver.selectSlot(slot)
}
