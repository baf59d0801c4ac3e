/*
 * Provides helpers for a secure screen: starting a secure action on a coroutine scope, an
 * accessibility label for the back control, and drawing of the back chevron.
 */
package ai.rentafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once; runSecureAction runs inside scope, so cancelling scope stops it.
 */
private fun onActionInvoked(scope: CoroutineScope, engine: RentafenEngine, platform: RentafenPlatform, a: String) {
    scope.launch { runSecureAction(engine, platform, a) }
}

private val backSemantics: SemanticsPropertyReceiver.() -> Unit = { contentDescription = "Back to the trip" }

// Back chevron: two round-capped strokes meeting at the left middle.
private fun DrawScope.drawTripMarks() {
    // Width scales both axes, so a square area is assumed; with 24px width the tip sits at (7.2,
    // 12).
    val w = size.width
    val stroke = 1.8.dp.toPx()
    drawLine(V.t2, Offset(w * 0.7f, w * 0.1f), Offset(w * 0.3f, w * 0.5f),
        stroke, StrokeCap.Round)
    drawLine(V.t2, Offset(w * 0.3f, w * 0.5f), Offset(w * 0.7f, w * 0.9f),
        stroke, StrokeCap.Round)
}
