package ai.rentafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Geometry and timing for the living-mark glint: the V outline, the skewed streak and its
 * gradient, the per-state sweep timing and the sweep position/opacity curve.
 */
object GlintGeometry {

    /** The mark's V height as a fraction of the mark size. */
    const val RATIO = 0.587f
    /** Below this V height (RATIO × size) the glint is off and the mark is static. */
    const val MIN_V_DP = 8.0f

    /* The V's closed outline in its source coordinates (x, y pairs). */
    private val V_ICON = floatArrayOf(
        21.5f, 92.09f, 43f, 49.59f, 58.11f, 49.59f, 27.81f, 105f, 10.61f, 105f, 0f, 49.59f,
        15f, 49.59f,
    )
    /* Its exact bounds. */
    private const val BOX_X0 = 0f; private const val BOX_Y0 = 49.59f; private const val BOX_W = 58.11f; const val BOX_H = 55.41f

    /* Maps the outline into a 100-unit frame, centering the box at (50, 50). */
    val s = 1.0593755f                                  // 58.7 / 55.41
    /**
     * Scaling by s makes the box 55.41 × s = 58.7 units tall (RATIO of the 100-unit frame).
     * Subtracting the scaled center then puts the box at (50, 50).
     */
    private val offsetX = 50f - 29.055f * s             // box center x = BOX_X0 + BOX_W / 2
    private val offsetY = 50f - 77.295f * s             // box center y = BOX_Y0 + BOX_H / 2
    private fun mapX(x: Float) = x * s + offsetX
    private fun mapY(y: Float) = y * s + offsetY
    fun boxX(x: Float) = mapX(x); fun boxY(y: Float) = mapY(y)

    val v = FloatArray(V_ICON.size) { val value = V_ICON[it]; if (it % 2 == 0) mapX(value) else mapY(value) }

    /**
     * Top ≈ 20.65 and bottom ≈ 79.35, which are 58.7 units apart.
     */
    val vTop = mapY(49.59f); val vBottom = mapY(105f)

    /* The glint streak: an SW × SH rectangle at (SX, SY), sheared horizontally by the skew angle. */
    private const val SX = -26f; private const val SY = 40f; private const val SW = 22f; private const val SH = 80f
    private val skew = -0.4537856055185257 // -26° in radians
    private val k = tan(skew).toFloat()
    private fun skewedOffset(x: Float, y: Float): Offset {
        // The shear is applied before mapping. With k = tan(−26°) ≈ −0.488, a point at SY = 40
        // moves about 19.5 units left.
        return Offset(mapX(x + k * y), mapY(y))
    }
    val streak = listOf(
        skewedOffset(SX, SY), skewedOffset(SX + SW, SY),
        skewedOffset(SX + SW, SY + SH), skewedOffset(SX, SY + SH),
    )

    /* The band gradient runs across the streak's width, from its top-left corner. */
    val gradStart = skewedOffset(SX, SY)
    val gradEnd = run {
        // SW × cos(skew) ≈ 19.8 is the band's width measured across its slanted sides. The end
        // point lies that far along the normal (cos, −sin), so the gradient spans exactly one band
        // width.
        val l = SW * cos(skew).toFloat()
        Offset(mapX(SX + k * SY + l * cos(skew).toFloat()), mapY(SY - l * sin(skew).toFloat()))
    }
    /* Opacity stops along the band gradient. */
    val stops = listOf(
        .00f to Color(0xFF2C2E36).copy(alpha = 0f),
        .22f to Color(0xFF2C2E36).copy(alpha = .7f),
        .40f to Color(0xFF2C2E36).copy(alpha = 0f),
        .55f to Color.White,
        .72f to Color.White,
        1.00f to Color.White.copy(alpha = 0f),
    )

    val CHROME = listOf(Color(0xFFFFFFFF), Color(0xFFC9CBD1), Color(0xFF8E9099), Color(0xFFE4E6EA))
    val WARM = listOf(Color(0xFFFFF1E4), Color(0xFFE2C6AE), Color(0xFF9C7C66), Color(0xFFF0DCCB))
    val CROSS = 135f * s // distance the band travels in one sweep

    /* Sweep period and peak opacity per state; null when the mark stays still. */
    class Pass(val periodMs: Int, val peak: Float)
    fun pass(state: MarkState): Pass? = when (state) {
        MarkState.IDLE -> Pass(4800, .55f)
        MarkState.THINKING -> Pass(2400, 1f)
        MarkState.STREAMING -> Pass(1200, 1f)
        MarkState.STILL, MarkState.ERROR -> null
    }

    /** Band offset and opacity at progress [p]: the band crosses CROSS during the first half
     * of the period, fading in over the first 0.06 and out over the last 0.06; outside that
     * it is parked, invisible, at its start or end. */
    fun at(p: Float, peak: Float): Pair<Float, Float> {
        // Progress from 0.5 to 1 is the resting half. At p = 0.25 the band is at CROSS / 2 ≈ 71.5
        // at full peak; at p = 0.47 its opacity is peak / 2.
        if (p <= 0f || p >= 0.5f) return (if (p <= 0f) 0f else CROSS) to 0f
        val x = CROSS * (p / 0.5f)
        val a = when {
            p < 0.06f -> peak * p / 0.06f
            p <= 0.44f -> peak
            else -> peak * (0.5f - p) / (0.5f - 0.44f)
        }
        return x to a
    }

    /** True when the V height (RATIO × size) reaches [MIN_V_DP], i.e. the glint animates. */
    fun moves(sizeDp: Float): Boolean = RATIO * sizeDp >= MIN_V_DP

    /** The closed polygon through the given points as a Compose [Path]. */
    fun path(p: FloatArray): Path = Path().apply {
        // The array must be non-empty and of even length, or indexing throws.
        moveTo(p[0], p[1]); var i = 2
        while (i < p.size) { lineTo(p[i], p[i + 1]); i += 2 }; close()
    }
    /**
     * An empty list throws on p[0].
     */
    fun path(p: List<Offset>): Path = Path().apply { moveTo(p[0].x, p[0].y); p.drop(1).forEach { lineTo(it.x, it.y) }; close() }

}
