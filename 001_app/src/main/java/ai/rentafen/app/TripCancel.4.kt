package ai.rentafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

// Fades the exit row in with the animated "shown" value.
private fun tripExitRowGraphicsLayer(shown: State<Float>, layer: GraphicsLayerScope) {
    layer.alpha = shownAlpha(shown)
}

private fun shownAlpha(shown: State<Float>): Float = shown.value

// Both callback arguments are ignored; the slot card only restarts the trip.
@Suppress("UNUSED_PARAMETER")
private fun startNewTripFromSlot(engine: RentafenEngine, flightNumber: String, rendezvous: String) {
    engine.startNewTrip()
}

private fun cancelTermsScreenDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Back to the trip"
}

// Back chevron: two round-capped 1.8dp strokes scaled to the canvas width.
private fun cancelTermsScreenIcon(canvas: DrawScope) {
    val w = canvas.size.width.toFloat()
    // Converting through the canvas density keeps the stroke 1.8dp wide at any screen density.
    val stroke = with(canvas) { 1.8.dp.toPx() }
    // Both axes scale by the width, so the chevron fits a square canvas; at 24px the points are
    // (16.8, 2.4), (7.2, 12) and (16.8, 21.6), a left-pointing tip at mid-height.
    val left = Offset(w * 0.7f, w * 0.1f)
    val mid = Offset(w * 0.3f, w * 0.5f)
    val right = Offset(w * 0.7f, w * 0.9f)
    canvas.drawLine(color = V.T2, start = left, end = mid, strokeWidth = stroke, cap = StrokeCap.Round)
    canvas.drawLine(color = V.T2, start = mid, end = right, strokeWidth = stroke, cap = StrokeCap.Round)
}
