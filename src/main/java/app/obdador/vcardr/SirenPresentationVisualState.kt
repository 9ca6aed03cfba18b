package app.obdador.vcardr

/** Opacity, vertical offset and scale of an entity during presentation. */
internal data class SirenPresentationVisualState(
    val opacity: Float,
    val verticalOffsetDp: Float,
    val scale: Float,
) {
    /**
     * The resting state: fully opaque, no offset, normal scale.
     */
    companion object {
        val Visible = SirenPresentationVisualState(
            opacity = 1f,
            verticalOffsetDp = 0f,
            scale = 1f,
        )
    }
}
