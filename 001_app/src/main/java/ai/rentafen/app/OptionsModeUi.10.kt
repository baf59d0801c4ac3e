/*
 * Provides helpers for the trip-options screen: which suggested-question chips to show, a drawn
 * check mark, accessibility labels, and a dispatcher that renders a body row from its key. The
 * chip and row helpers read shared AppState, and the row helper hands off to PickCard or
 * AnswerSlot.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * Yields at most three questions, and an empty list when compare or homeOptions is null or no
 * compare column's optionId equals an option id.
 */
fun optionsChips(st: AppState): List<String> {
    val c = st.compare
    val opts = st.homeOptions?.options
    // Suggested questions only show when the compare covers one of this trip's options.
    val matched = c != null && opts?.any { o -> c.columns.any { it.optionId == o.id } } == true
    return if (matched) c?.questions.orEmpty().take(3) else emptyList()
}

@Composable
private fun AnswerTick(c: Color) {
    Canvas(Modifier.size(14.dp)) {
        // Both strokes are scaled to the canvas width and meet at (0.42w, 0.72w), forming a tick
        // with rounded ends.
        val w = size.width; val s = 1.6f.dp.toPx()
        drawLine(c, Offset(w * 0.22f, w * 0.53f), Offset(w * 0.42f, w * 0.72f), strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.42f, w * 0.72f), Offset(w * 0.80f, w * 0.28f), strokeWidth = s, cap = StrokeCap.Round)
    }
}

private fun optionsModeHeaderDescription(s: SemanticsPropertyReceiver) { s.contentDescription = "Edit trip" }

private fun optionsNextLineDescription(it: String, s: SemanticsPropertyReceiver) { s.contentDescription = it }

@Composable
private fun optionsModeBodyRow(k: String, pick: TripOption?, engine: RentafenEngine, st: AppState, o: TripOptions, j: JourneyView, answer: OperatorAnswerView?, choice: ChoiceView, platform: RentafenPlatform?) { if (k.startsWith("ask:") && pick != null) { PickCard(engine, st, pick, o.recommendedReason ?: pick.recommendedReason, optionActionLabel(j)) } else if (k.startsWith("answer:") && answer != null) { AnswerSlot(engine, st, answer, choice, platform) } else { Box(Modifier.fillMaxSize()) } }

private fun leadButtonDescription(b: String, s: SemanticsPropertyReceiver) { s.contentDescription = b }

private fun chipsLayerAlphaValue(a: androidx.compose.runtime.State<Float>): Float { return a.value }

/**
 * Both layer helpers copy the same state value into alpha.
 */
private fun chipsLayerAlphaFirst(a: androidx.compose.runtime.State<Float>, g: androidx.compose.ui.graphics.GraphicsLayerScope) { g.alpha = chipsLayerAlphaValue(a) }

private fun chipsLayerAlphaSecond(a: androidx.compose.runtime.State<Float>, g: androidx.compose.ui.graphics.GraphicsLayerScope) { g.alpha = chipsLayerAlphaValue(a) }
