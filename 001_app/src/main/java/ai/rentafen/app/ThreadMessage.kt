package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One stored message of the trip thread: the user's own as a bubble; every other one in the agent
 * turn's column, captioned with who it is from when that is not the agent (the operator's answer
 * or waiting line, a broker, a flight update). Only an agent message can open a run and carry the
 * mark.
 */
@Composable
internal fun ThreadMessage(m: TripMessage) {
    if (m.mine) {
        UserBubble(m.text)
        return
    }
    val operator = m.from == "operator"
    val caption = when {
        operator -> operatorBubbleLabel(m.name, m.kind == "operator_answer")
        m.broker -> m.name ?: "Your broker"
        m.flightUpdate -> "Flight update"
        else -> null
    }
    val tag = if (m.kind == "operator_answer") "thread-operator-answer" else "thread-message"
    Box(Modifier.probe(tag)) {
        AgentRunTurn(
            first = LocalAgentRunStart.current && caption == null,
            state = MarkState.STILL,
            caption = caption,
        ) {
            Column {
                AgentReply(m.text, false, if (m.flightUpdate) V.t2 else V.t1)
                // Only a call offer rides on a stored message; its buttons reach the call through
                // LocalCallCardTap, so the card needs no action handler of its own.
                m.card?.let {
                    Spacer(Modifier.height(12.dp))
                    AgentCard(it) { _, _ -> }
                }
            }
        }
    }
}
