package ai.rentafen.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The geometry shared by the Canvas-drawn Agent Mark: per-size "V" cut polygons, the
 *  rim-band polygon, and the loop timing and crossfade easing. */
object AgentMarkGeometry {
    // The V cut as x/y pairs, one variant per size tier; smaller sizes use wider strokes.
    val cutS = floatArrayOf(42.6f, 65.1f, 63.67f, 23.45f, 78.47f, 23.45f, 48.78f, 77.75f, 31.92f, 77.75f, 21.53f, 23.45f, 36.23f, 23.45f)
    val cutM = floatArrayOf(43.2f, 63.92f, 62.55f, 25.67f, 76.15f, 25.67f, 48.88f, 75.53f, 33.4f, 75.53f, 23.85f, 25.67f, 37.35f, 25.67f)
    val cutL = floatArrayOf(43.96f, 62.44f, 61.16f, 28.44f, 73.24f, 28.44f, 49.0f, 72.76f, 35.24f, 72.76f, 26.76f, 28.44f, 38.76f, 28.44f)

    /** The 4-vertex rim-band polygon. */
    val band = floatArrayOf(-34f, 0f, 0f, 0f, -24.93f, 100f, -58.93f, 100f)

    /** The rim band's travel distance. */
    const val BAND_TRAVEL = 152f
    const val CYCLE_MS = 2400
    /**
     * The crossfade takes 72% of the loop: 1728 / 2400 = 0.72.
     */
    const val CROSS_MS = 1728

    val crossEase = CubicBezierEasing(0.45f, 0f, 0.25f, 1f)

    /** Picks the cut variant for the drawn size. */
    fun cutFor(size: Dp): FloatArray = when {
        // Exactly 20dp falls to cutM, and exactly 26dp stays on cutM.
        size < 20.dp -> cutS
        size <= 26.dp -> cutM
        else -> cutL
    }

    /** Builds a closed path through the x/y pairs of [p], offset vertically by [dy]. */
    fun path(p: FloatArray, dy: Float = 0f) = Path().apply {
        moveTo(p[0], p[1] + dy)
        var i = 2
        // Expects an even-length array with at least one pair; an odd count throws at p[i + 1].
        while (i < p.size) { lineTo(p[i], p[i + 1] + dy); i += 2 }
        close()
    }
}
