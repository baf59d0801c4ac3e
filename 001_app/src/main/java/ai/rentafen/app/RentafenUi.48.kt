package ai.rentafen.app

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.ThemeMode

/** Route band mark: a line across the middle with a filled node at the centre. */
private fun DrawScope.drawRouteBandMarks() {
    val cy = size.height / 2f
    drawLine(
        V.t1, Offset(0f, cy), Offset(size.width, cy),
        strokeWidth = 1.2.dp.toPx(),
    )
    drawCircle(V.t1, radius = 3.5.dp.toPx(), center = Offset(size.width / 2f, cy))
}

/**
 * Draws the content, then a hairline along the top edge whose two corners are
 * rounded with radius [r].
 */
fun Modifier.drawTopArcLine(r: Dp): Modifier = drawWithContent {
    drawContent()
    val rp = r.toPx()
    val sw = Strokes.hairline.toPx()
    // The stroke is centred on the path, so insetting by half its width keeps the whole hairline
    // inside the bounds instead of clipping half of it at the edge.
    val i = sw / 2f
    val path = Path().apply {
        moveTo(i, rp)
        // Sweeps 90° from the left side (180°) up to the top (270°), ending at (rp, i);
        // forceMoveTo false joins it to the start point.
        arcTo(Rect(i, i, 2 * rp - i, 2 * rp - i), 180f, 90f, false)
        lineTo(size.width - rp, i)
        // Sweeps from the top (270°) to the right side, ending at (width - i, rp); the path stays
        // open, with no sides or bottom.
        arcTo(Rect(size.width - 2 * rp + i, i, size.width - i, 2 * rp - i), 270f, 90f, false)
    }
    drawPath(path, V.line, style = Stroke(width = sw))
}

internal fun describeTripHero(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Flight status"
}

/**
 * The State is read only when this layer block runs, not during composition.
 */
internal fun applyTripHeroAlpha(heroAlpha: State<Float>, layer: GraphicsLayerScope) {
    layer.alpha = readHeroAlpha(heroAlpha)
}

internal fun readHeroAlpha(heroAlpha: State<Float>): Float = heroAlpha.value

/**
 * Trip hero track: a line at y=0.45h, inset 4px from each side, with a filled node
 * at the horizontal centre.
 */
internal fun DrawScope.drawTripHeroTrack() {
    // The 4f insets are raw pixels, so they do not scale with density.
    val cy = size.height * 0.45f
    drawLine(
        V.t2,
        Offset(4f, cy),
        Offset(size.width - 4f, cy),
        strokeWidth = 1.2.dp.toPx(),
    )
    drawCircle(V.t1, radius = 3.dp.toPx(), center = Offset(size.width / 2f, cy))
}

@Composable
internal fun paneHeadingText(type: VType, pane: TripPane) {
    BasicText(
        text = when (pane) {
            TripPane.OPTIONS -> "Options"
            TripPane.DOCUMENTS -> "Documents"
        },
        modifier = Modifier.semantics { heading() },
        style = type.sans(15.sp, V.t1, FontWeight.Medium, tracking = 1.2f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

internal fun describeAppearanceState(shown: ThemeMode, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = shown.label
}

internal fun pillAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    // Disabled pills are drawn at 40% opacity.
    layer.alpha = if (enabled) 1f else 0.4f
}

internal fun widePillAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    layer.alpha = if (enabled) 1.0f else 0.4f
}
