/*
 * Renders the goal panel for an inbound call on the desk screen: a heading, the opening line, and
 * an area that crossfades between a hint, an enquiry form and a confirmation. InboundGoal works
 * out which of these three states applies from the inbound JSON and the desk UI state.
 * inboundGoalContent then draws that state. Submitting the form launches engine.inboundEnquiry on
 * the coroutine scope that InboundGoal remembers.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.motionTween

@Composable
private fun InboundGoal(
    engine: DeskEngine,
    st: DeskUi,
    ib: JsonObject,
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // A missing enquiry_recorded flag counts as not recorded. In the enquiry test below, a missing
    // finds_left counts as 3. For example, with matched "none", state "connected", finds_left 1
    // and inboundNotFound false, no form shows.
    val recorded = ib.bool("enquiry_recorded") == true
    // The enquiry form only appears once no line matched and the call is connected or over.
    val enquiry =
        ib.str("matched") == "none" && (st.inboundNotFound || (ib.int("finds_left") ?: 3) <= 0) &&
            ib.str("state") in setOf("connected", "ended")
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both the form and the recorded confirmation use the "New enquiry" heading, so the
        // heading stays the same when one replaces the other.
        Eyebrow(if (enquiry || recorded) "New enquiry" else "Open with")
        Spacer(Modifier.height(6.dp))
        // A missing opening_line falls back to a single space, and the line is kept to one row
        // with an ellipsis.
        BasicText(
            ib.str("opening_line") ?: " ",
            modifier = Modifier.fillMaxWidth().probe("desk-inbound-opening"),
            style = t.sans(14.sp, V.t1, FontWeight.Medium, 1.3f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // The recorded state is checked first, so the confirmation replaces the form even while
        // the enquiry conditions still hold.
        Crossfade(
            targetState = if (recorded) "recorded" else if (enquiry) "form" else "none",
            animationSpec = motionTween(240),
            label = "desk-inbound-enquiry",
        ) { v -> inboundGoalContent(t, ib, st, engine, scope, v) }
    }
}

@Composable
private fun inboundGoalContent(
    t: VType,
    ib: JsonObject,
    st: DeskUi,
    engine: DeskEngine,
    scope: kotlinx.coroutines.CoroutineScope,
    v: String,
) {
    when (v) {
        "form" -> {
            Text(
                "Leave a few details. They're waiting at the desk in the morning.",
                modifier = Modifier.probe("desk-inbound-enquiry-text"),
                style = t.sans(13.sp, t.t2),
            )
            Spacer(Modifier.height(10.dp))
            // These values are remembered inside the "form" branch of the crossfade, so typed text
            // is lost if the content leaves that state and later comes back.
            var what by remember { mutableStateOf("") }
            var who by remember { mutableStateOf("") }
            Field("What would you like?", what, { what = it }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Field(
                "Name and phone number",
                who,
                { fld -> who = fld },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Button(
                {
                    // A missing line_id falls back to an empty string. The button's kind only sets
                    // its style from whether both fields are filled, and pressing it always
                    // launches the call.
                    scope.launch { engine.inboundEnquiry(ib.str("line_id") ?: "", what, who) }
                },
                label = "Leave for the desk",
                kind = if ((what.isNotBlank() && who.isNotBlank())) Btn.Primary else Btn.Secondary,
                modifier = Modifier.probe("desk-inbound-enquiry-submit").fillMaxWidth(),
            )
        }
        "recorded" ->
            Text(
                "Enquiry left. It's in the desk's list in the morning.",
                modifier = Modifier.probe("desk-inbound-recorded"),
                style = t.sans(13.sp, t.t2),
            )
        else ->
            TrimText(
                ib.str("hint") ?: " ",
                t.sans(12.5.sp, t.t2),
                modifier =
                    Modifier.fillMaxWidth().probe(
                        "desk-inbound-hint",
                        mapOf("next" to (ib.str("next") ?: "call")),
                    ),
            )
    }
}
