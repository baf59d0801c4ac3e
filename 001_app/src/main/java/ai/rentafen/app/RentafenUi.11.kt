package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Opening agent turn; without a trip it shows the trip-notes gap, otherwise the plan.
@Composable
private fun IntroTurn(st: AppState) {
    val t = LocalVType.current
    // Both branches share the greeting and spacing and differ only in the second line, so a
    // greeting change must be made in both.
    if (st.noTrip) {
        AgentRunTurn(active = true, onsetState = MarkState.STILL) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                VType.StateContent { Say("Morning.") }
                TripNotesGapLine(t)
            }
        }
    } else {
        AgentRunTurn(active = true, onsetState = MarkState.STILL) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                VType.StateContent { Say("Morning.") }
                PlanCard(st)
            }
        }
    }
}

/** “who” label row, optionally led by the agent mark. */
@Composable internal fun WhoRow(state: MarkState, sub: String) {
    // The mark is vertically centered with the label and the label 8.dp from the mark's right
    // edge.
    Row(
        modifier = Modifier.height(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When MARK_GLYPH is false the spacer is skipped as well, so the name starts at the row's
        // left edge with no stray gap.
        if (MARK_GLYPH) {
            // Matches the row's fixed 22.dp height, so the mark fills it vertically.
            RentafenAgentMark(size = 22.dp, state = state)
            Spacer(Modifier.width(8.dp))
        }
        AgentNameRow(text = sub, state = state)
    }
}
