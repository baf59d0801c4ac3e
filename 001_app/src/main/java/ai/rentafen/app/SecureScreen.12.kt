/*
 * Sets accessibility labels for secure buttons and slot cards, draws a busy ring, and invokes a
 * slot card's open callback.
 */
package ai.rentafen.app

import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private fun secureButtonSemantics(b: SecureButton, s: SemanticsPropertyReceiver) {
    s.contentDescription = b.label
}

private fun DrawScope.busyRingDraw() {
    val strokePx = 2.dp.toPx()
    // Starting at 300° and sweeping 300° leaves a 60° gap between 240° and 300°, clockwise from
    // three o'clock.
    drawArc(
        color = V.T3,
        startAngle = 300f,
        sweepAngle = 300f,
        useCenter = false,
        style = Stroke(
            width = strokePx,
            cap = StrokeCap.Round,
        ),
    )
}

private fun secureSlotCardSemantics(sec: SecureView, s: SemanticsPropertyReceiver) {
    // For example, a title of Receipts is announced as "Open Receipts".
    s.contentDescription = "Open ${sec.title}"
}

// Both arguments are ignored; any action opens the slot.
private fun secureSlotCardOpen(open: () -> Unit, receiptId: String, verifyState: String) {
    open()
}
