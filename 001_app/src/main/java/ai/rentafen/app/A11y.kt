package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// -- Accessibility ----------------------------------------------------------

/** 48 dp minimum touch size for interactive widgets. */
val MIN_TOUCH = 48.dp

/** Mark this composable as a heading for screen readers. */
fun Modifier.a11yHeading(): Modifier = semantics { heading() }

/**
 * Pad the hit-box of a visually small control to the accessibility minimum
 * (48×48 dp) without changing its visual size. The touch target is centred on
 * the visible element.
 *
 * Pass the visual [width] in [Dp] for rectangular controls, or null to keep the
 * content's width and pad only the [height].
 */
fun Modifier.hitTarget(width: Dp?, height: Dp): Modifier = if (width != null) {
  // Rectangular: explicit width + height.
  layout { measurable, constraints ->
    val minPx = MIN_TOUCH.roundToPx()
    val visualWidth = width.roundToPx()
    val visualHeight = height.roundToPx()
    // Controls already at or above 48 dp keep their own size, so the offset below becomes zero.
    val targetHeight = visualHeight.coerceAtLeast(minPx)
    val targetWidth = visualWidth.coerceAtLeast(minPx)
    // Incoming constraints are ignored here; the child is always measured at the enlarged size.
    val p = measurable.measure(Constraints.fixed(targetWidth, targetHeight))
    // Reports the visual size to the parent but places the larger child at a negative offset, so
    // the enlarged area stays centred. Example: 24 dp visual and 48 dp target give an offset of
    // (24 − 48) / 2 = −12 dp.
    layout(visualWidth, visualHeight) { p.place((visualWidth - targetWidth) / 2, (visualHeight - targetHeight) / 2) }
  }
} else {
  // No width: pad height only (width adapts to content).
  layout { measurable, constraints ->
    val minPx = MIN_TOUCH.roundToPx()
    val visualHeight = height.roundToPx()
    val targetHeight = visualHeight.coerceAtLeast(minPx)
    // Incoming height limits are replaced by the target height, while the parent's width limits
    // pass through unchanged.
    val p = measurable.measure(
      Constraints(
        minWidth = constraints.minWidth,
        maxWidth = constraints.maxWidth,
        minHeight = targetHeight,
        maxHeight = targetHeight,
      ),
    )
    // Width follows the measured child; only height is reported at visual size and shifted up.
    layout(p.width, visualHeight) { p.place(0, (visualHeight - targetHeight) / 2) }
  }
}

/** Square variant: [size] drives both dimensions. */
fun Modifier.hitTarget(size: Dp): Modifier = hitTarget(size, size)

/** Mark this composable as a live region so screen readers announce status changes. */
fun Modifier.a11yLive(): Modifier =
  semantics { liveRegion = LiveRegionMode.Polite }

/**
 * Dismiss-on-tap scrim hit-target. Detects tap gestures and fires [onTap].
 */
fun Modifier.scrimTaps(onTap: () -> Unit = {}): Modifier =
  pointerInput(onTap) { detectTapGestures { onTap() } }
