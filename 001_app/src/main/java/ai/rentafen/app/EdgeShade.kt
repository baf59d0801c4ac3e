package ai.rentafen.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Bottom scrim behind the floating dock: it fades in from transparent to the page ink and is
// fully opaque from the top of the bar down.
object EdgeShade {
    /**
     * Fade height above the dock inset. The shade spans LEAD plus the inset, so raising LEAD
     * pushes BAR_TOP toward 1.
     */
    val LEAD: Dp = 28.dp

    // Fraction of the shade's height at which the top of the bar sits.
    private val BAR_TOP: Float get() = ((LEAD + FLOATING_DOCK_INSET) - V.barHeight) / (LEAD + FLOATING_DOCK_INSET)

    /** Shade colour: the page's own `ink` token. */
    val colour: Color get() = V.ink

    /**
     * Vertical gradient, transparent at the top, partly opaque early on and fully opaque from the
     * top of the bar to the bottom edge.
     */
    fun bottom(): Brush {
        // Read once so every stop uses the same ink value, even if V.ink changes between reads.
        val c = colour
        return Brush.verticalGradient(
            0.00f to c.copy(alpha = 0.00f),   // top: transparent fade-in start
            0.22f to c.copy(alpha = 0.70f),
            0.42f to c.copy(alpha = 0.90f),
            BAR_TOP to c,                     // fully opaque at the top of the bar
            1.00f to c,                       // bar band solid
        )
    }
}
