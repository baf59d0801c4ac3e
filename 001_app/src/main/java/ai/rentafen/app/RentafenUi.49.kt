package ai.rentafen.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

// -- edge fades --------------------------------------------------------------

// Fade stops as (position, cover) pairs shared by the top and bottom edge fades.
private val DOCK_FADE_STOPS: List<Pair<Float, Float>> = listOf()

/** Fades the content's top edge using DOCK_FADE_STOPS. */
private fun Modifier.fadeTopEdge(height: Dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The content must be drawn first, because the DstIn rect below only masks pixels already
        // in this offscreen layer.
        drawContent()
        // The band is capped at the content height, so a tall fade on short content never reaches
        // past its bounds.
        val h = height.toPx().coerceAtMost(size.height)
        // Stops are reversed and their positions mirrored so the fade runs from the top edge.
        val stops = DOCK_FADE_STOPS.reversed().map { (at, cover) -> (1f - at) to Color.Black.copy(alpha = 1f - cover) }
        // DstIn keeps each content pixel's colour and scales its alpha by the gradient; content
        // outside this rect is left untouched.
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = *stops.toTypedArray(), startY = 0f, endY = h),
            topLeft = Offset.Zero,
            size = androidx.compose.ui.geometry.Size(size.width, h),
            blendMode = BlendMode.DstIn)
    }

/** Fades the content's bottom edge using DOCK_FADE_STOPS. */
private fun Modifier.fadeBottomEdge(height: Dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        val h = height.toPx().coerceAtMost(size.height)
        // For example, 200px of content with a 48px fade gives a band from 152px down to 200px.
        val top = size.height - h
        // A stop of (0.2, 0.7) becomes alpha 0.3 at 20% of the band, so a higher cover hides more
        // content.
        val stops = DOCK_FADE_STOPS.map { (at, cover) -> at to Color.Black.copy(alpha = 1f - cover) }
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = *stops.toTypedArray(), startY = top, endY = size.height),
            topLeft = Offset(0f, top),
            size = androidx.compose.ui.geometry.Size(size.width, h),
            blendMode = BlendMode.DstIn)
    }

// -- design helpers ----------------------------------------------------------

/** Draws a 1px hairline along the top or bottom edge. */
private fun Modifier.drawBehindLine(top: Boolean): Modifier = this.drawBehind {
    val y = if (top) 0f else size.height - 1f
    // strokeWidth is in pixels, not dp, so the line stays one pixel thick at any density.
    drawLine(V.line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
}

private fun Modifier.tripSwitcherContentDescription(tr: TripView): Modifier =
    semantics { contentDescription = "Trip ${tr.place}" }

/** Describes a trip by its mark, or by its journey's label when the mark is blank. */
private fun Modifier.tripMarkContentDescription(mark: String, st: AppState, tr: TripView): Modifier =
    semantics { contentDescription = mark.ifBlank { st.journeys[tr.id]?.label ?: "" } }
