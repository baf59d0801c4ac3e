/*
 * Copies desk-screen input into DeskEngine fields and sends outcome taps and trip references to
 * engine calls, so the engine holds the screen's state.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Small helpers for the desk screen: accessibility text, reply and note handlers, the outcome
// buttons, the day-plan line formatter, and the launcher for an inbound trip.

private fun replyDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Reply in the app"
}

private fun replyChanged(engine: DeskEngine, text: String) { engine.reply = text }

private fun notesDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Notes"
}

private fun noteChanged(engine: DeskEngine, text: String) { engine.note = text }

@Composable
private fun FlowRowScope.outcomeButtons(st: DeskUi, enabled: Boolean, engine: DeskEngine) {
    // Each code and label pair becomes one pill, shown selected when its code equals st.outcome; a
    // tap passes that code to engine.pickOutcome.
    DESK_OUTCOME_LABELS.forEach { (code, label) ->
        Pill(label, st.outcome == code, enabled) { engine.pickOutcome(code) }
    }
}

private fun dayPlanLine(line: JsonObject): String {
    val at = deskClock(str(line, "at"))
    // When int yields null, the length defaults to 10, so a line without minutes reads as the
    // clock text followed by 10m.
    val minutes = int(line, "minutes") ?: 10
    return "$at ${minutes}m"
}

/**
 * launch runs inboundTripStep in a new coroutine and returns at once, without waiting for the step
 * to finish.
 */
private fun CoroutineScope.inboundTripRef(engine: DeskEngine, ref: String) { launch { inboundTripStep(engine, ref) } }
