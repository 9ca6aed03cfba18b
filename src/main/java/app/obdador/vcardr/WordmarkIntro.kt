package app.obdador.vcardr

/**
 * Decides whether the wordmark intro plays and how it is shown.
 */
object WordmarkIntro {
    const val KEY_INTRO_PLAYED = "wordmarkIntroPlayed"

    /**
     * Reduced motion skips the intro even when it has never played.
     */
    fun shouldPlay(hasPlayed: Boolean, reduceMotion: Boolean): Boolean =
        !hasPlayed && !reduceMotion

    fun plan(reduceMotion: Boolean): MotionPlan =
        if (reduceMotion) MotionPlan.CROSS_DISSOLVE else MotionPlan.ANIMATED
}
