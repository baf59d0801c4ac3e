/*
 * Renders the inbound-call panel from the JSON object `ib`. It first reduces its "state" and
 * "matched" fields to one view name, then crossfades a headline and a body that depend on that
 * view. With several trips the body lists choices that start a trip through the engine. With no
 * match it shows a find form, and otherwise a short note. Two modifier helpers dim a control and
 * set its spoken label.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
private fun InboundTrip(engine: DeskEngine, st: DeskUi, ib: JsonObject) {
    val t = vTokens()
    val scope = rememberCoroutineScope()

    val matched = str(ib, "matched")
    val state = str(ib, "state")
    // Which stage of the inbound call the panel shows.
    val view = when {
        // The state checks come first, so a "ringing" call with "several" matches still shows the
        // ringing view. A "one" match outside ringing or taken falls through to "ended".
        state == "taken" -> "taken"
        state == "ringing" -> "ringing"
        matched == "several" -> "several"
        matched == "none" -> "unmatched"
        else -> "ended"
    }

    // The crossfade is keyed on the view name, so changing either field animates. The lambda's
    // `view` shadows the outer one.
    Crossfade(targetState = view) { view ->
        Column(Modifier.fillMaxSize()) {
            Eyebrow("Inbound call")
            Spacer(Modifier.height(6.dp))

            val headline = when (view) {
                "unmatched" -> "Who is calling, and where to?"
                "taken" -> "A colleague took this call."
                "ringing" -> when (str(ib, "matched")) {
                    "one" -> "Their trip opens as you answer."
                    "several" -> "A client with several trips."
                    else -> "A number we do not have."
                }
                "several" -> "Which trip is it about?"
                else -> "The call has ended."
            }
            BasicText(
                headline,
                style = t.serif(18.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))

            // weight(1f) gives this box the column's height left over after the eyebrow and
            // headline.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when (view) {
                    "several" -> InboundChoices(ib, enabled = (!st.busy && str(ib, "state") == "connected")) { ref ->
                        scope.launch { runCatching { engine.inboundBeginTripMatched(ref) } }
                    }

                    "unmatched" -> InboundFind(engine, st, ib)

                    // Ringing, taken, ended: nothing to type.
                    else -> {
                        val note = when {
                            view == "ringing" -> "Answer on the desk line. The caller has heard that calls are recorded."
                            view == "taken" -> "Nothing to do here. Press Next when it clears."
                            // Comparing with true makes any other result of bool fall through to
                            // the default note.
                            bool(ib, "enquiry_recorded") == true -> "Recorded as a new enquiry. The team replies by email."
                            else -> "Press Next to carry on."
                        }
                        BasicText(
                            note,
                            style = t.sans(14.sp, V.T2),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Drawing at half alpha through a graphics layer dims a disabled control without changing its
 * layout.
 */
private fun Modifier.jvAlphaBtn(enabled: Boolean) =
    graphicsLayer { alpha = if (enabled) 1f else 0.5f }

private fun Modifier.semantics(label: String) = semantics { contentDescription = label }
