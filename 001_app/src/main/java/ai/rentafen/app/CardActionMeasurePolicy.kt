package ai.rentafen.app

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out a card's actions. Two actions share one row only when each label, plus 12dp of room, fits
 * a half-width column; otherwise every action spans the whole width and they stack with a gap between.
 * Every button gets the fixed card button height.
 */
object CardActionMeasurePolicy : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    val gap = CARD_ACTION_GAP.roundToPx()
    val height = CARD_BUTTON_HEIGHT.roundToPx()
    val width = constraints.maxWidth
    val columnWidth = (width - gap) / 2
    val fitsRow = 12.dp.roundToPx() // the padding budget riding ON THE BUTTON's width
    // Only exactly two actions can pair, so a single action still spans the full width.
    val pairedRow =
      measurables.size == 2 && measurables.all { it.maxIntrinsicWidth(height) + fitsRow <= columnWidth }
    val actionWidth = if (pairedRow) columnWidth else width
    val placements = measurables.map { it.measure(Constraints.fixed(actionWidth, height)) }
    val actionsHeight =
      if (pairedRow) height else placements.size * height + (placements.size - 1) * gap
    return layout(width, actionsHeight) {
      // The second button sits flush right, so an odd remainder widens the gap: width 301 and gap
      // 8 give 146-wide columns at x 0 and x 155.
      placements.forEachIndexed { index, button ->
        if (pairedRow) button.place(x = if (index == 0) 0 else width - columnWidth, y = 0)
        else button.place(x = 0, y = index * (height + gap))
      }
    }
  }
}
