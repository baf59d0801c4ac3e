/*
 * Renders the secure screen's content in Compose: a fixed-height title and hold-text band, an
 * animated step list, the fee panel, the breakdown and the operator line, separated by a shared
 * gap. secureScreenContent uses the checking flag to pick both the step variant and the panel
 * variant. It passes the fee busy flag and the notice from AppState, plus the action callback,
 * down to the panel. Each step row builds a spoken description and draws a dot whose colours fade
 * between states, with a pulsing centre while checking and a drawn tick once done.
 */
package ai.rentafen.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed height of the title band; FitLine shrinks the title to one line inside it.
private val SECURE_TITLE_HEIGHT: Dp = 62.dp
// Fixed height of the hold-text band.
private val SECURE_HOLD_HEIGHT: Dp = 46.dp
/**
 * The same gap serves between sections and as the spacing between rows inside the step list.
 */
private val SECURE_GAP: Dp = DesignTokens.CONTENT_GAP

/**
 * The scrolling content of the secure screen: title, hold text, step list,
 * fee panel, breakdown and operator line.
 *
 * - [checking] selects the "checking" variant of the steps and the panel.
 */
@Composable
fun ColumnScope.secureScreenContent(
    sec: SecureView,
    checking: Boolean,
    st: AppState,
    act: (String) -> Unit,
    t: VType,
) {
    // Title band.
    Box(probe(Modifier.fillMaxWidth().height(SECURE_TITLE_HEIGHT), "secure-title"), contentAlignment = Alignment.CenterStart) {
        FitLine(sec.title, t.serif(28.sp), minSp = 22f)
    }
    // Hold text in a fixed-height band, cut to one line with an ellipsis.
    Box(probe(Modifier.fillMaxWidth().height(SECURE_HOLD_HEIGHT), "secure-hold"), contentAlignment = Alignment.CenterStart) {
        BasicText(
            text = sec.holdText,
            style = t.sans(13.5.sp, V.T2, lineHeight = 1.3f),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
    // Step list.
    SecureSteps(sec.stepsFor(checking))
    Spacer(Modifier.height(SECURE_GAP))
    // Fee panel box.
    SecurePanelBox(sec.panelFor(checking), st.feeBusy, st.feeNotice, act)
    Spacer(Modifier.height(SECURE_GAP))
    SecureSum(sec.breakdown)
    Spacer(Modifier.height(SECURE_GAP))
    SecureOperatorLine(sec)
    // The trailing spacer gives the end of the content more room than SECURE_GAP.
    Spacer(Modifier.height(24.dp))
}

/** The fee-check micro-step list: one [SecureStepRow] per step. Dots animate. */
@Composable
private fun SecureSteps(steps: List<SecureStep>) {
    Column(
        Modifier.fillMaxWidth().clip(DesignTokens.RADIUS_S).background(DesignTokens.CARD, DesignTokens.RADIUS_S)
            .border(DesignTokens.HAIRLINE, DesignTokens.RULE2, DesignTokens.RADIUS_S),
        verticalArrangement = Arrangement.spacedBy(SECURE_GAP),
    ) { steps.forEachIndexed { i, s -> SecureStepRow(i, s) } }
}

@Composable
private fun SecureStepRow(i: Int, s: SecureStep) {
    val t = LocalVillersTokens.current
    // With i = 1 and an empty meta, this reads "Step 2 of 3, <label>, <state words>", because the
    // meta clause is left out entirely when meta is empty.
    val desc = "Step ${i + 1} of 3, ${s.label}, ${stepStateWords(s.state)}${if (s.meta.isNotEmpty()) ", ${s.meta}" else ""}"
    Row(
        Modifier.fillMaxWidth().semantics { contentDescription = desc }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        StepDot(i + 1, s.state)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            BasicText(text = s.label, style = t.sans(
                12.5.sp, if (s.state == ST_PENDING) t.T2 else t.T0,
                TextDecoration.LineThrough.takeIf { s.state == ST_DONE },
            ))
            // The meta slot always takes 11 dp, so rows keep the same height whether or not meta
            // text is shown.
            Box(Modifier.height(11.sp.value.dp)) {
                if (s.meta.isNotEmpty()) BasicText(text = s.meta, style = t.mono(9.5.sp, if (s.state == ST_CHECKING) t.T1 else t.T3))
            }
        }
        // The state words are also drawn at the row's end, with their colour chosen by state: T2
        // when done, near-opaque T0 while checking, faded T3 otherwise.
        BasicText(text = stepStateWords(s.state), style = t.mono(
            9.5.sp,
            when (s.state) {
                ST_DONE -> t.T2
                ST_CHECKING -> t.T0.copy(alpha = 0.9f)
                else -> t.T3.copy(alpha = 0.7f)
            },
        ))
    }
}

@Composable
private fun StepDot(n: Int, state: String) {
    val t = LocalVillersTokens.current
    // Any state other than done or checking falls to the pending look: a card fill, a rule border
    // and a muted number.
    val (bg, border, fg) = when (state) {
        ST_DONE -> Triple(t.T0, t.T0, t.IDLE)
        ST_CHECKING -> Triple(t.RECV, t.RECV, t.IDLE)
        else -> Triple(t.CARD, t.RULE2, t.T3)
    }
    // Each colour animates over 180 ms, so a state change fades the dot rather than switching it
    // at once.
    val bgA = animateColorAsState(bg, tween(180), label = "b");
    val bdA = animateColorAsState(border, tween(180), label = "c")
    val fgA = animateColorAsState(fg, tween(180), label = "fg")
    Box(
        Modifier.size(26.dp).clip(CircleShape).background(bgA.value, CircleShape)
            .border(1.dp, bdA.value, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            ST_DONE -> TickGlyph(fgA.value)
            ST_CHECKING -> {
                // The infinite transition exists only inside the checking branch, so the pulse
                // starts when a step enters checking and stops when it leaves.
                val inf = rememberInfiniteTransition(label = "cd")
                // The alpha runs from 0.25 to 1 over 600 ms and then reverses, making the inner
                // dot breathe once every 1.2 s.
                val a = inf.animateFloat(
                    0.25f, 1f,
                    infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "ca"
                )
                Box(Modifier.size(8.dp).clip(CircleShape).background(fgA.value.copy(alpha = a.value), CircleShape))
            }

            else -> BasicText(text = "$n", style = t.mono(9.5.sp, fgA.value))
        }
    }
}

@Composable
private fun TickGlyph(c: Color) = Canvas(Modifier.size(10.dp)) {
    // The points are fractions of the width, which also serve as y values because the canvas is
    // square. On a 10 dp canvas, the tick runs from (2.1, 5.3) down to (4.0, 7.2) and up to (7.9,
    // 3.1) dp, drawn as two 2 dp round-capped strokes.
    val w = size.width;
    val s = 2.dp.toPx()
    drawLine(c, Offset(w * 0.21f, w * 0.53f), Offset(w * 0.40f, w * 0.72f), s, cap = StrokeCap.Round)
    drawLine(c, Offset(w * 0.40f, w * 0.72f), Offset(w * 0.79f, w * 0.31f), s, cap = StrokeCap.Round)
}
