/*
 * Turns a directive's trigger, target, sequence, transition and replay settings into answers a
 * renderer needs: whether an entering target animates, how long each indexed entity waits before
 * its reveal, and which visual state it shows. The hidden state comes from the transition effect.
 * Reduced motion always gives no delay and the fully visible state.
 */
package app.obdador.vcardr

/**
 * Upper bound, in milliseconds, on any reveal delay returned for a sequenced entity.
 */
private const val MaximumCumulativeSequenceMilliseconds = 5000

/** Type-safe, bounded view of an optional Siren presentation directive. */
internal data class SirenPresentationDirective(
    val trigger: SirenPresentationTrigger,
    val target: SirenPresentationTarget,
    val sequence: SirenPresentationSequence,
    val transition: SirenPresentationTransition,
    val replay: SirenPresentationReplay,
) {
    val animatesInitialContent: Boolean
        get() = animatesOnEnter(SirenPresentationTarget.ContentEntities)

    fun animatesOnEnter(requestedTarget: SirenPresentationTarget): Boolean =
        trigger == SirenPresentationTrigger.Enter && target == requestedTarget

    /**
     * Appearance before reveal; for example, SlideUp keeps full opacity but sits 14 dp lower.
     */
    val hiddenVisualState: SirenPresentationVisualState
        get() = when (transition.effect) {
            SirenPresentationEffect.Fade -> SirenPresentationVisualState(0f, 0f, 1f)
            SirenPresentationEffect.SlideUp -> SirenPresentationVisualState(1f, 14f, 1f)
            SirenPresentationEffect.Scale -> SirenPresentationVisualState(1f, 0f, 0.94f)
            SirenPresentationEffect.FadeSlideUp -> SirenPresentationVisualState(0f, 14f, 1f)
        }

    /**
     * Never delays a reveal when the user asks to reduce motion. Otherwise
     * the delay is capped so later entities are not left hidden for long.
     */
    fun revealDelayMilliseconds(index: Int, reduceMotion: Boolean): Int {
        // The first entity and Together mode reveal at once.
        if (reduceMotion || index <= 0 || sequence.mode == SirenPresentationSequenceMode.Together) {
            return 0
        }

        val interval = sequence.intervalMilliseconds
        return when {
            interval <= 0 -> 0
            // Compares the index with a quotient instead of multiplying, so index * interval
            // cannot overflow Int; with a 400 ms interval, index 13 exceeds 12 and gets 5000
            // rather than 5200.
            index > MaximumCumulativeSequenceMilliseconds / interval -> MaximumCumulativeSequenceMilliseconds
            else -> index * interval
        }
    }

    /**
     * Entities with a null index, or with an index below revealedCount, show fully; the others
     * keep the hidden state until they are revealed or the presentation completes.
     */
    fun visualState(
        contentIndex: Int?,
        revealedCount: Int,
        presentationComplete: Boolean,
        reduceMotion: Boolean,
    ): SirenPresentationVisualState = if (reduceMotion || presentationComplete || contentIndex == null || contentIndex < revealedCount) {
        SirenPresentationVisualState.Visible
    } else {
        hiddenVisualState
    }
}
