/*
 * Draws the vCardr wordmark as a single accessibility heading and plays its intro once, with later
 * replays on tap. The motion plan comes from WordmarkIntro.plan. Under ANIMATED, a phase value
 * runs from 0 to 1, and WordmarkAnimation.frame turns it into the size and transform of a Q slot
 * after "Card" and an r that fades into R. Under CROSS_DISSOLVE, two static texts, vCardr and
 * vCardQR, fade into each other. The `playing` flag is shared by the intro and tap replays, so
 * only one run of play happens at a time.
 */
package app.obdador.vcardr

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun Wordmark(introPlayed: Boolean, onIntroPlayed: () -> Unit, modifier: Modifier = Modifier) {
    // areAnimatorsEnabled is false when system animations are turned off. It is read once and kept
    // for the life of this composition.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    val plan = remember { WordmarkIntro.plan(reduceMotion) }
    val phase = remember {
        // Starting at the intro phase when the intro will play means the first frame already shows
        // the intro's starting pose, instead of flashing the resting frame before the effect
        // launches.
        Animatable(if (WordmarkIntro.shouldPlay(introPlayed, reduceMotion)) WordmarkAnimation.INTRO_START_PHASE else 0f)
    }
    val dissolve = remember { Animatable(0f) }
    val playing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once on entering composition and reads introPlayed as it was at
    // that moment.
    LaunchedEffect(Unit) {
        if (WordmarkIntro.shouldPlay(introPlayed, reduceMotion)) {
            // The callback fires before the animation starts, so the intro counts as played even
            // if the run is interrupted.
            onIntroPlayed()
            play(scope, playing, plan, phase, dissolve, from = WordmarkAnimation.INTRO_START_PHASE)
        }
    }

    val style = MaterialTheme.typography.titleLarge
    val density = LocalDensity.current
    val em = with(density) { style.fontSize.toPx() }
    // Reading phase.value here recomposes on every animation tick, so the frame tracks the running
    // animation.
    val frame = WordmarkAnimation.frame(phase.value)
    val measurer = rememberTextMeasurer()

    // Natural advances of the bold glyphs, used to size the Q slot and the r/R slot.
    val naturalQWidth = remember(style, density) { advance(measurer, style, "Q") }
    val naturalRLower = remember(style, density) { advance(measurer, style, "r") }
    val naturalRUpper = remember(style, density) { advance(measurer, style, "R") }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                detectTapGestures {
                    // A tap replays from phase 0. While a run is active the tap is dropped by
                    // play's guard.
                    play(scope, playing, plan, phase, dissolve, from = 0f)
                }
            }
            // Exposed as a single "vCardr" heading; the animated glyphs stay
            // hidden from accessibility services.
            .clearAndSetSemantics {
                text = AnnotatedString("vCardr")
                heading()
            },
    ) {
        // Both texts share one Box position. Their alphas always sum to 1, so one fades out
        // exactly as the other fades in.
        if (plan == MotionPlan.CROSS_DISSOLVE) {
            WordmarkStatic("vCardr", Modifier.alpha(1f - dissolve.value))
            WordmarkStatic("vCardQR", Modifier.alpha(dissolve.value))
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                // The opaque background and higher zIndex let "Card" paint over the Q wherever the
                // Q's transform moves it into this area.
                Text(
                    text = twoTone("Card"),
                    style = style,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.background)
                        .zIndex(1f),
                )
                Box(
                    Modifier
                        .width(with(density) { (frame.qWidthFraction * naturalQWidth).toDp() })
                        .zIndex(0f),
                ) {
                    Text(
                        text = "Q",
                        style = style,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.graphicsLayer {
                            // Frame offsets are in em. For example, 0.5 with a 44px font size
                            // moves the Q by 22px.
                            translationX = frame.qOffsetX * em
                            translationY = frame.qOffsetY * em
                            scaleX = frame.qScale
                            scaleY = frame.qScale
                            rotationZ = frame.qRotation
                            alpha = frame.qOpacity
                        },
                    )
                }
                // Linear blend of the two advances. With r at 10px, R at 16px and a progress of
                // 0.5, the slot is 13px wide.
                Box(Modifier.width(with(density) {
                    (naturalRLower + (naturalRUpper - naturalRLower) * frame.rCaseProgress).toDp()
                })) {
                    Text("r", style = style, fontWeight = FontWeight.Bold,
                        modifier = Modifier.alpha(1f - frame.rCaseProgress))
                    Text("R", style = style, fontWeight = FontWeight.Bold,
                        modifier = Modifier.alpha(frame.rCaseProgress))
                }
            }
        }
    }
}

private fun play(
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    plan: MotionPlan,
    phase: Animatable<Float, AnimationVector1D>,
    dissolve: Animatable<Float, AnimationVector1D>,
    from: Float,
) {
    // This check and the set below run before launching, so a second call during a run returns at
    // once.
    if (playing.value) return
    playing.value = true
    scope.launch {
        when (plan) {
            MotionPlan.ANIMATED -> {
                phase.snapTo(from)
                // Uniform wall-clock speed: a tap mid-fall resumes proportionally
                // faster instead of always spending the full 2s.
                val remaining = (WordmarkAnimation.DURATION_MS * (1f - from)).toInt()
                phase.animateTo(1f, tween(remaining, easing = LinearEasing))
                // Resetting to 0 leaves the resting frame at phase 0, the same value phase holds
                // when no intro plays.
                phase.snapTo(0f)
            }
            MotionPlan.CROSS_DISSOLVE -> {
                // Fade in over 250ms, hold for 800ms, then fade back out over 250ms: 1300ms in
                // all.
                dissolve.animateTo(1f, tween(250))
                delay(800)
                dissolve.animateTo(0f, tween(250))
            }
        }
        playing.value = false
    }
}

/**
 * Measured in bold to match the weight the Texts render with. The result is the laid-out width in
 * pixels.
 */
private fun advance(measurer: TextMeasurer, style: TextStyle, glyph: String): Float =
    measurer.measure(AnnotatedString(glyph), style.copy(fontWeight = FontWeight.Bold))
        .size.width.toFloat()

@Composable
private fun WordmarkStatic(full: String, modifier: Modifier = Modifier) {
    Text(
        text = twoTone(full.drop(1)),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        modifier = modifier,
    )
}

@Composable
private fun twoTone(tail: String): AnnotatedString {
    // twoTone is composable only so that it can read this theme colour.
    val primary = MaterialTheme.colorScheme.primary
    return buildAnnotatedString {
        withStyle(SpanStyle(color = primary)) { append("v") }
        append(tail)
    }
}
