package ai.rentafen.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.Sizes

/**
 * The width regime of the window: one, two or three panes.
 * [wire] is the regime's wire name.
 */
enum class WideLayout(val wire: String) {
    PHONE("phone"),
    TWO("two_panes"),
    THREE("three_panes");

    companion object {
        /** Width from which three panes are laid out. */
        val BREAK_TRI: Dp = 1280.dp

        /**
         * Widest breakpoint is checked first, so THREE wins whenever both thresholds are met.
         */
        fun of(width: Dp): WideLayout = when {
            width >= BREAK_TRI -> THREE
            width >= Sizes.breakWide -> TWO
            else -> PHONE
        }

        /**
         * The rail's share of the window, clamped to
         * [paneMin, paneMax].
         */
        fun railWidth(window: Dp): Dp =
            (window * 0.24f).coerceIn(Sizes.paneMin, Sizes.paneMax)

        /**
         * The agent pane's share of the window, clamped to
         * [paneMax, measureSheet].
         */
        fun agentWidth(window: Dp): Dp =
            (window * 0.24f).coerceIn(Sizes.paneMax, Sizes.measureSheet)
    }
}
