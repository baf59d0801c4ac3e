package ai.rentafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.min

/**
 * Colours and measures of the ice finish, laid over [GlintGeometry].
 */
object IceFinish {
    val LIT = Color(0xFFB8DBF5)
    val CORE = Color(0xFFE9F6FF)
    val HI = Color(0xFFFFFFFF)
    val HALO = Color(0xFF9FD8FF)
    val HOLE_C = Color(0xFF030305)
    val WARM_FILL = Color(0xFFFFD3AD)
    val WARM_HALO = Color(0xFFE0905A)
    val WARM_INK = Color(0xFF5A2A14)

    val HALO_BANDS: List<Pair<Float, Float>> = listOf(1.1f to 0.16f, 0.45f to 0.5f)

    const val HALO_STILL = 0.8f
    const val CORE_LEVEL = 0.92f
    const val DEPTH = 0.1f
    const val MAX_HALO_V = 6.0f
    const val POINT_X = 19.21f
    const val POINT_Y = 102.0448f
    const val CORE_R = 22.164f

    val LEAD = Color(0xFF3A5F80)
    const val LEAD_K = 0.6f

    /** Centre of the core, in box coordinates. */
    val coreCenter: Offset
        get() = Offset(GlintGeometry.boxX(POINT_X), GlintGeometry.boxY(POINT_Y))

    val coreRadius: Float
        get() = CORE_R * GlintGeometry.s

    /** Halo stroke width for [px] at a size of [sizeDp], capped at [MAX_HALO_V] scaled. */
    fun haloStroke(px: Float, sizeDp: Float): Float =
        min(px * 100f / sizeDp, MAX_HALO_V * GlintGeometry.s) * 2f

    /**
     * Gradient stops blended between the dark form (ls = 0) and the light form (ls = 1).
     * The first three stops are drawn in [LEAD].
     */
    fun stops(ls: Float): List<Pair<Float, Color>> =
        GlintGeometry.stops.mapIndexed { i, (o, c) ->
            val lead = i < 3
            // Lead stops keep the source alpha scaled by LEAD_K. Other stops keep their alpha
            // unchanged as the dark end.
            val dark = if (lead) LEAD.copy(alpha = c.alpha * LEAD_K) else c
            val lightA = if (lead) 0f else c.alpha * 0.2f
            // Only alpha is interpolated, and the colour is always LEAD or white. For a stop with
            // alpha 1 at ls = 0.5, a lead stop gets 0.6·0.5 = 0.3 and any other gets 0.5 + 0.2·0.5
            // = 0.6. Lead stops become fully transparent at ls = 1.
            o to (if (lead) LEAD else Color.White).copy(alpha = dark.alpha * (1f - ls) + lightA * ls)
        }
}
