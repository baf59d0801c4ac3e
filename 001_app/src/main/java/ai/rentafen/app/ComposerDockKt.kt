/*
 * Renders parts of the composer dock: the prompt row, helpers that feed float State values into a
 * graphics layer's alpha, the send control's accessibility label and its drawn arrow icon.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

@Composable
private fun askOperatorRow(st: AppState, vType: VType, armed: String?) {
    val ask = st.askOperator
    // The operator hint needs both an armed value and an operator, and it then replaces the whole
    // Ask row. If there are no operator questions or no hint text, a generic question is shown
    // instead.
    if (armed != null && ask != null) {
        BasicText(askHint(ask, st.operatorQuestions?.askHint ?: "Your question about this aircraft"), Modifier.testTag("rentafen-dock-ask-hint"), style = vType.sans(15.sp, V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText("Ask ", style = vType.sans(15.sp, V.t3))
        Wordmark(19.dp, V.t2, Modifier.padding(top = 1.dp))
        // Crossfade keys on the dockHint result, so the text fades only when that value changes.
        Crossfade(targetState = dockHint(st), animationSpec = motionTween(240), label = "dock-hint") { h -> dockHintContent(vType, h) }
    }
}

private fun alphaOf(s: State<Float>) = s.value

/**
 * Reads the State inside the layer block rather than at the caller's composition.
 */
private fun GraphicsLayerScope.applyAlpha(s: State<Float>) { alpha = alphaOf(s) }

private fun GraphicsLayerScope.applyOverlayAlpha(s: State<Float>) { alpha = overlayAlphaValue(s) }

private fun markSend(s: SemanticsPropertyReceiver) { s.contentDescription = "Send" }

// Upward arrow: a vertical shaft plus two head strokes.
private fun DrawScope.drawSendIcon() {
    val sw = 1.8f.dp.toPx()
    // Width sets both axes, so the arrow assumes a square canvas. At w = 24px the tip is at (12,
    // 2.4), the shaft ends at (12, 21.6) and the head strokes end at (3.6, 10.8) and (20.4, 10.8).
    val w = size.width
    drawLine(V.ink, Offset(w / 2, w * 0.9f), Offset(w / 2, w * 0.1f), sw, cap = StrokeCap.Round)
    drawLine(V.ink, Offset(w / 2, w * 0.1f), Offset(w * 0.15f, w * 0.45f), sw, cap = StrokeCap.Round)
    drawLine(V.ink, Offset(w / 2, w * 0.1f), Offset(w * 0.85f, w * 0.45f), sw, cap = StrokeCap.Round)
}
