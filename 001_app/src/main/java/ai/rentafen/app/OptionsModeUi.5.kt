/*
 * Renders one operator answer as a fixed-size card with an eyebrow, a fitted title, a clipped
 * body, an optional price line, up to three steps and a footer. Each region sits in a box or
 * column of fixed height, so cards keep the same layout whatever the text length or which optional
 * parts are present. The footer reads the shared AppState journey and the optional ChoiceView,
 * using engine.nowMs() for its time checks. It either launches runOptionsAction from a
 * composition-scoped coroutine or shows status text with a change action that calls
 * engine.undoChoiceAsync().
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun AnswerSlot(
    engine: RentafenEngine,
    st: AppState,
    a: OperatorAnswerView,
    choice: ChoiceView?,
    platform: RentafenPlatform?,
) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(16.dp)
    // The "not_available" answer is drawn quietly: its eyebrow and footer tick use V.t3 instead of
    // V.voice.
    val quiet = a.key == "not_available"
    // The test tag carries the answer key, so a key of "confirmed" gives
    // "rentafen-answer-confirmed".
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(V.s1)
            .border(1.dp, V.line, shape)
            .testTag("rentafen-answer-${a.key}")
            .probe("options-answer")
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        BasicText(
            a.eyebrow.uppercase(),
            modifier = Modifier.height(16.dp),
            style = t.eyebrow(if (quiet) V.t3 else V.voice),
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(28.dp)) {
            FitLine(text = a.title, style = t.serif(21.sp), floorPx = 16f)
        }
        Spacer(Modifier.height(6.dp))
        // The body is capped at four lines with an ellipsis inside a fixed 78dp box, so long text
        // never pushes the steps down.
        Box(modifier = Modifier.fillMaxWidth().height(78.dp).testTag("rentafen-answer-body")) {
            BasicText(
                text = a.body,
                style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
        // Prices appear only as one was → now line, and only when the two differ.
        Spacer(Modifier.height(10.dp))
        Box(modifier = Modifier.fillMaxWidth().height(22.dp)) {
            val was = a.wasPriceText
            val now = a.nowPriceText
            // With was "$120" and now "$95" the row reads "$120 → $95 all in". Equal strings or a
            // missing side leave the 22dp box empty, so the steps keep their position.
            if (was != null && now != null && was != now) {
                Row(
                    modifier = Modifier.testTag("rentafen-answer-prices"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        was,
                        style = t.sans(13.sp, V.t3).copy(
                            textDecoration = TextDecoration.LineThrough,
                        ),
                        maxLines = 1,
                    )
                    BasicText(
                        "  \u2192  $now all in",
                        style = t.sans(13.sp, V.t1, FontWeight.Medium),
                        maxLines = 1,
                    )
                }
            }
        }
        // Up to three steps, falling back to the shared defaults when the answer has none.
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier.fillMaxWidth().height(66.dp)
                .probe("options-answer-steps"),
        ) {
            // Five steps show only the first three. An empty list uses ANSWER_FALLBACK_STEPS,
            // which is also cut to three to fit the 66dp column.
            for (s in a.steps.ifEmpty { ANSWER_FALLBACK_STEPS }.take(3)) {
                AnswerStepRow(s = s)
            }
        }
        // Footer: a confirmed answer with a routable next step gets a lead button;
        // otherwise a tick, the status text and, when allowed, the change action.
        Box(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth().height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val hj = st.homeJourney
            val ns = hj?.nextStep
            val route = ns?.action?.let { nextStepRoute(it) }
            // The lead button needs all four of the following: the "confirmed" key, an action that
            // nextStepRoute maps to a route, an action label and a platform. If any one is
            // missing, the card falls back to the status footer.
            if (a.key == "confirmed" && route != null && ns.actionLabel != null && platform != null) {
                val scope = rememberCoroutineScope()
                // The click lambda is rebuilt only when the scope, route, engine, state or
                // platform changes. The trailing Unit makes the lambda return Unit instead of the
                // launched Job.
                val go: () -> Unit = remember(scope, route, engine, st, platform) {
                    {
                        scope.launch { runOptionsAction(route, engine, st, platform) }
                        Unit
                    }
                }
                LeadButton(
                    label = ns.actionLabel,
                    solid = true,
                    tag = "rentafen-answer-action",
                    weight = 1f,
                    onClick = go,
                )
            } else {
                AnswerTick(c = if (quiet) V.t3 else V.voice)
                Spacer(Modifier.width(8.dp))
                // The choice counts as open only while canUndo holds at the engine's current time
                // and no notice has been posted.
                val open = choice != null && choice.canUndo(engine.nowMs()) && choice.notice == null
                // The status text is chosen in order: askedAtText, then the choice notice, then a
                // fixed sentence. For example, with no askedAtText, no notice and canUndo true, it
                // reads "Your request is saved".
                val text = a.askedAtText
                    ?: choice?.notice
                    ?: if (open) "Your request is saved" else "Your request is with the team"
                BasicText(
                    text = text,
                    style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                    modifier = Modifier.a11yLive().weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Change is offered while the choice can still change, or, without a
                // choice, while the confirmation can be withdrawn.
                val showUndo = choice?.let { it.notice == null && it.canChange(engine.nowMs()) } ?: hj?.confirmation?.canWithdraw ?: false
                if (showUndo) {
                    BasicText(
                        text = " \u00b7 ",
                        style = t.sans(12.5.sp, V.t2),
                        maxLines = 1,
                    )
                    Box(
                        modifier = Modifier
                            .height(32.dp)
                            .testTag("rentafen-choice-undo")
                            .clickable(onClickLabel = "Change aircraft") { engine.undoChoiceAsync() },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicText(
                            text = "Change aircraft",
                            style = t.sans(12.5.sp, V.voice, FontWeight.Medium, lineHeight = 1.3f),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
