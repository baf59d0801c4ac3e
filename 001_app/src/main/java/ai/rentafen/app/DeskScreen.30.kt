/*
 * Shows one row of the inbound stage selected by v. In the form stage, the field edits go to the
 * engine's change handlers, and Record starts a recording coroutine. The recorded stage shows a
 * fixed notice, and any other stage shows a line built from the call's trip persona. The inbound
 * JSON's state decides whether the form can be used, and DeskUi supplies the field values and the
 * busy flag.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// One stage of the inbound goal: the enquiry form, the recorded notice, or the caller's trip persona.
@Composable
private fun inboundGoalContent(type: VType, ib: JsonObject, st: DeskUi, engine: DeskEngine, scope: CoroutineScope, v: String) {
    // The fixed 40dp height gives every stage the same footprint, so switching v does not change
    // the layout around it.
    Box(modifier = Modifier.fillMaxWidth().height(40.dp).probe("desk-inbound-enquiry"),
        contentAlignment = Alignment.CenterStart) {
        when (v) {
            "form" -> {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Editing and recording are allowed only when the state is "connected" or
                    // "ended". Any other value, including a missing one, disables them.
                    val live = ib.str("state") == "connected" || ib.str("state") == "ended"
                    InField("Date YYYY-MM-DD", st.inForm.date, live,
                        Modifier.weight(1f), remember(engine) { { s: String -> inboundGoalDateChanged(engine, s) } })
                    InField("Return", st.inForm.returnDate, live,
                        Modifier.weight(1f), remember(engine) { { s: String -> inboundGoalReturnChanged(engine, s) } })
                    InField("Pax", st.inForm.pax, live,
                        Modifier.width(52.dp), remember(engine) { { s: String -> inboundGoalPaxChanged(engine, s) } })
                    Box(modifier = Modifier.probe("desk-inbound-record")) {
                        // Record needs a live call, st.busy false, and non-blank first, from and
                        // to. Date, return and pax are not checked here.
                        Pill("Record", true,
                            live && !st.busy && st.inForm.first.isNotBlank() && st.inForm.from.isNotBlank() && st.inForm.to.isNotBlank(),
                            onClick = remember(scope, engine) { { scope.launch { inboundGoalRecord(engine) } } })
                    }
                }
            }
            "recorded" -> BasicText("Recorded. The team replies by email; you never take an email or a number.",
                style = type.sans(13.sp, V.t2, lineMul = 1.3f), overflow = TextOverflow.Ellipsis,
                maxLines = 2)
            else -> {
                val persona = ib.str("trip_persona")
                // When there is no persona, a single space is shown in its place.
                BasicText(if (persona != null) "Their trip persona is $persona. You are a colleague if your voice differs." else " ",
                    style = type.sans(12.sp, V.t3, lineMul = 1.3f), overflow = TextOverflow.Ellipsis,
                    maxLines = 2)
            }
        }
    }
}
