package ai.rentafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import net.seq1.kit.ui.Rhythm

// Default spacing between row groups in the trip view.
val TRIP_GAP = Rhythm.groupGap

/**
 * Stacks its children vertically: every child is measured with the
 * column's width constraints and unbounded height, then placed at the
 * offsets from [rhythmOffsets], with no leading or trailing offset.
 * The width is the maximum width when bounded, otherwise the widest child.
 */
@Composable
fun RhythmColumn(
    modifier: Modifier = Modifier,
    gap: Dp = TRIP_GAP,
    content: @Composable () -> Unit,
) {
    // Keyed on gap so the measure policy is rebuilt only when the gap changes.
    val policy = remember(gap) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.roundToPx()
            // Unbounded height lets each child report its natural height for the offsets.
            val childConstraints = Constraints(
                minWidth = constraints.minWidth,
                maxWidth = constraints.maxWidth,
                minHeight = 0,
                maxHeight = Constraints.Infinity,
            )
            val placeables = measurables.map { it.measure(childConstraints) }
            val ys = rhythmOffsets(placeables.map { it.height }, gapPx)
            // Guards last() on an empty list, so no children gives height 0.
            val contentHeight = if (placeables.isEmpty()) 0
            else ys.last() + placeables.last().height
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth
            else placeables.maxOfOrNull { it.width } ?: 0

            // Content height is clamped into the incoming height bounds.
            layout(width, constraints.constrainHeight(contentHeight)) {
                placeables.forEachIndexed { index, placeable ->
                    placeable.place(0, ys[index])
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

// Y offset of each row. A non-empty row that follows an earlier non-empty
// row is preceded by the gap, capped at its own height; empty rows add no gap.
internal fun rhythmOffsets(heights: List<Int>, gap: Int): IntArray {
    val ys = IntArray(heights.size)
    var y = 0
    var drawn = false
    // Example: heights [10, 0, 3] with gap 8 give [0, 10, 13]. The zero row adds no gap, and the
    // last gap is capped at 3.
    heights.forEachIndexed { index, height ->
        if (height > 0 && drawn) y += minOf(gap, height)
        ys[index] = y
        y += height
        if (height > 0) drawn = true
    }
    return ys
}
