/*
 * Two transition choices: play an animation, or cross-dissolve between states instead.
 */
package app.obdador.vcardr

enum class MotionPlan { ANIMATED, CROSS_DISSOLVE }
