/*
 * Builds a Compose outline: a full-size rounded rectangle minus two circles where the perforation
 * meets the top and bottom edges.
 */
package ai.rentafen.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * A rounded ticket with a stub column on the right, separated by a perforation
 * cut as two notches.
 */
class TicketShape(
    private val corner: Dp = 12.dp,
    private val stub: Dp = 96.dp,
    private val perf: Dp = 14.dp,
    private val notch: Dp = 7.dp,
    private val notchOut: Dp = 1.dp,
) : Shape {
    /**
     * Pixel values come from density on each call, so the notches follow the current width.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val outer = Path().apply {
            addRoundRect(
                RoundRect(
                    0f, 0f, size.width, size.height,
                    CornerRadius(with(density) { corner.toPx() }),
                ),
            )
        }
        // The perforation: two notches biting into the top and bottom edges.
        val stubStart = size.width - with(density) { stub.toPx() } - with(density) { perf.toPx() } / 2
        val r = with(density) { notch.toPx() }
        val o = with(density) { notchOut.toPx() }
        // With defaults the notch centres sit at width minus 103dp (the 96dp stub plus half the
        // 14dp perforation).
        val cuts = Path().apply {
            // Rect(center, radius) bounds a circle; centred o above the edge, it bites r - o (6dp
            // by default) into the shape.
            addOval(Rect(Offset(stubStart, -o), r))
            addOval(Rect(Offset(stubStart, size.height + o), r))
        }
        // Difference keeps only the area outside both circles, so a Generic outline is needed.
        val cut = Path().apply { op(outer, cuts, PathOperation.Difference) }
        return Outline.Generic(cut)
    }
}
