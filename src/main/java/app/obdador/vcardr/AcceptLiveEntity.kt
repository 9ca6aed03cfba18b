/*
 * Hands an authoritative live entity straight to the controller's acceptEntity.
 */
package app.obdador.vcardr

internal fun EventScreenController.acceptLiveEntity(authoritative: SirenEntity) {
    acceptEntity(authoritative)
}
