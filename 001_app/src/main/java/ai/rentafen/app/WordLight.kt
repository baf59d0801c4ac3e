package ai.rentafen.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * WordLight — the travelling-light values for the mark: timings, stops,
 * colours and easing, plus [layer], which maps a [MarkState] to its layer
 * parameters, and [line], which places one light line across the body.
 */
object WordLight {

    /** One light pass, in milliseconds. */
    const val PERIOD_MS = 2400

    /** The slow pass: a double period. */
    const val SLOW_MS = PERIOD_MS * 2

    const val CROSS = 0.7f

    /** Gradient stops of the light band. */
    val STOPS = floatArrayOf(0.3f, 0.5f, 0.7f)

    /** Lean of the light line, in degrees. */
    const val LEAN_DEG = 100f

    /** White at 0.95 alpha. */
    val DARK = Color(255, 255, 255, (0.95f * 255).roundToInt())

    /** Blue at 0.85 alpha. */
    val LIGHT = Color(72, 121, 239, (0.85f * 255).roundToInt())

    /** Brightness multiplier at the trough. */
    const val DIM = 0.78f

    /** Duration of the settle pulse, in milliseconds. */
    const val DONE_MS = 800

    /** Crest of the settle pulse. */
    const val DONE_PEAK = 0.55f

    /** One shared ease-in-out curve. */
    val EASE = CubicBezierEasing(0.45f, 0f, 0.55f, 1f)

    /**
     * Per state: the animation period (null for none) and two layer flags.
     */
    fun layer(state: MarkState): Triple<Int?, Boolean, Boolean> = when (state) {
        // Used as a value, so this when must cover every MarkState, and a new state needs its own
        // branch.
        MarkState.STILL, MarkState.IDLE -> Triple(null, false, false)
        MarkState.THINKING, MarkState.STREAMING -> Triple(PERIOD_MS, false, true)
        // ERROR has no period but keeps the second flag on.
        MarkState.ERROR -> Triple(null, false, true)
    }

    /** One light line at normalised position [p] over (w, h): a segment
     *  along (sin theta, -cos theta) through the line's centre
     *  (theta = [LEAN_DEG] deg), long enough to span the body. */
    fun line(p: Float, w: Float, h: Float): Pair<Offset, Offset> {
        val th = LEAN_DEG * PI.toFloat() / 180f
        val dx = sin(th)
        val dy = -cos(th)
        // len is the body's extent along the line, so the segment spans it at any lean. At 100
        // degrees dx ≈ 0.985 and dy ≈ 0.174, so w = 200 and h = 100 give len ≈ 197 + 17 = 214.
        val len = w * abs(dx) + h * abs(dy)
        // p maps to centres from -w/2 (p = 0) through w/2 (p = 0.5) to 3w/2 (p = 1).
        val cx = w / 2f + (p * 2f - 1f) * w
        val cy = h / 2f
        return Offset(cx - dx * len / 2f, cy - dy * len / 2f) to
            Offset(cx + dx * len / 2f, cy + dy * len / 2f)
    }
}
