/*
 * Private helpers for Compose screens that turn animated State<Float> progress values into
 * graphics-layer properties and drawing, for a step-up sheet, a tab rail and an agent sheet. A
 * step-up code is kept in a MutableState<String>; clearing it empties the code and then launches
 * the block from stepUpSubmit on the given scope. The rail indicator uses each tab's presence
 * value as its width weight and a fractional rail position to slide between tab centres. Tab icons
 * crossfade by giving the inactive and active icons complementary alphas.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private fun stepUpProgress(p: androidx.compose.runtime.State<Float>) = p.value

private fun GraphicsLayerScope.stepUpSheetOffset(p: androidx.compose.runtime.State<Float>) {
    // At progress 0 the sheet sits 24dp lower and at 1 it is at rest, so 0.5 gives a 12dp offset.
    translationY = (1f - stepUpProgress(p)) * 24.dp.toPx()
}

private fun stepUpCode(code: MutableState<String>): String = code.value

private fun setStepUpCode(code: MutableState<String>, value: String) {
    code.value = value
}

private fun stepUpCodeChanged(code: MutableState<String>, value: String) {
    setStepUpCode(code, value)
}

private fun stepUpClear(
    scope: kotlinx.coroutines.CoroutineScope,
    code: MutableState<String>,
    engine: RentafenEngine,
) {
    // The code is emptied before the submit block is launched.
    setStepUpCode(code, "")
    scope.launch(block = stepUpSubmit(engine))
}

// Centre of tab k as a fraction of the total weighted rail width.
private fun railCentre(ws: List<Float>, total: Float, k: Int) =
    (ws.take(k).sum() + ws[k] / 2f) / total

private fun railProgress(rail: androidx.compose.runtime.State<Float>) = rail.value

// Draws the selection indicator above the tabs, interpolated between neighbouring tab centres.
private fun ContentDrawScope.drawRailIndicator(
    shown: List<Tab>,
    presence: List<androidx.compose.runtime.State<Float>>,
    rail: androidx.compose.runtime.State<Float>
) {
    // Content is drawn first, so the indicator paints over the tabs.
    drawContent()
    if (shown.isEmpty()) return
    // Presence is indexed by Tab ordinal, so it must hold an entry for every ordinal of a shown
    // tab; a tab fading out shrinks its share of the width.
    val ws = shown.map { presence[it.ordinal].value }
    // The floor keeps the divisions in railCentre finite when every presence is 0.
    val total = ws.sum().coerceAtLeast(1e-3f)
    // For a rail of 1.4, i is 1 and frac is 0.4, so the indicator sits 40% of the way from tab 1's
    // centre to tab 2's; on the last tab frac is ignored.
    val i = railProgress(rail).toInt().coerceIn(0, shown.lastIndex)
    val frac = railProgress(rail) - i
    val x = size.width * (
        railCentre(ws, total, i) +
            if (i < shown.lastIndex)
                (railCentre(ws, total, i + 1) - railCentre(ws, total, i)) * frac
            else 0f
        )
    val rw = 24.dp.toPx()
    // The bar is 24dp wide and 2dp tall, centred on x along the top edge.
    drawRect(
        V.T1,
        topLeft = Offset(x - rw / 2, 0f),
        size = Size(rw, 2.dp.toPx())
    )
}

private fun GraphicsLayerScope.tabAlpha(p: Float) {
    alpha = p
}

private fun SemanticsPropertyReceiver.describeTab(item: Tab) {
    contentDescription = "${item.label} tab"
}

private fun tabProgress(c: androidx.compose.runtime.State<Float>) = c.value

/**
 * Together with tabIconActiveAlpha the two alphas always sum to 1.
 */
private fun GraphicsLayerScope.tabIconInactiveAlpha(on: Float) {
    alpha = 1f - on
}

private fun GraphicsLayerScope.tabIconActiveAlpha(on: Float) {
    alpha = on
}

private fun agentSheetProgress(p: androidx.compose.runtime.State<Float>) = p.value

private fun GraphicsLayerScope.agentSheetLayer(p: androidx.compose.runtime.State<Float>) {
    alpha = agentSheetProgress(p)
    translationY = (1f - agentSheetProgress(p)) * 24.dp.toPx()
    // Scale grows from 0.96 to 1 while alpha and offset animate with it.
    val sc = 0.96f + 0.04f * agentSheetProgress(p)
    scaleX = sc
    scaleY = sc
    // The pivot is the bottom centre, so the sheet grows up from its lower edge.
    transformOrigin = TransformOrigin(0.5f, 1f)
}

/**
 * Null when there are no trip options or no option has this id.
 */
private fun agentThreadOptionLabel(st: AppState, id: String): String? =
    st.tripOptions?.options?.firstOrNull { it.id == id }?.label

@Composable
private fun AgentThreadLabel(t: VType, label: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BasicText(
            label,
            style = t.sans(fontSize = 11.5.sp, color = V.T3),
        )
    }
}

@Composable
private fun AgentThreadMessageItem(m: TripMessage) {
    ThreadMessage(m)
}
