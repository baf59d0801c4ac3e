package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Adds the list items for one thread row: a stored message (after its separator, if it has a label)
// or a live agent item.
private fun LazyListScope.agentThreadItem(it: ThreadRow, i: Int, turn: List<ThreadRow>, runStarts: Set<String>, rows: List<ThreadRow>, engine: RentafenEngine, platform: RentafenPlatform, gate: ArrivalGate, t: VType, scope: CoroutineScope, st: AppState, label: String?) {
    when (it) {
        is ThreadRow.Stored -> {
            if (label != null) {
                item {
                    // The "sep-" prefix keeps the separator's arrival key apart from the message's
                    // own key.
                    RiseIn(gate, "sep-${it.key}") {
                        agentSeparatorLabel(label, t)
                    }
                }
            }
            item {
                // Descendants read true only when this row's key is in runStarts.
                CompositionLocalProvider(LocalAgentRunStart provides (it.key in runStarts)) {
                    val m = it.m
                    // Only the newest row is announced to accessibility services.
                    Box(
                        modifier = if (it.key == rows.lastOrNull()?.key)
                            Modifier.a11yLive() else Modifier,
                        contentAlignment = Alignment.TopStart,
                    ) { RiseIn(gate, it.key) { agentTripMessage(m) } }
                }
            }
        }
        is ThreadRow.Live -> item {
            when (val m = it.m) {
                is AgentItem.User -> UserBubble(m.text)
                is AgentItem.Reply -> AgentTurn(
                    m, i == turn.lastIndex, it.key in runStarts,
                    // The rating only shows on the finished last reply of the newest row.
                    rating = st.rating?.takeIf {
                        // `it` here is still the ThreadRow, because the lambda names its parameter
                        // r. With no rows, lastOrNull() is null, so no rating shows.
                        r -> i == turn.lastIndex && m.turnId == r.turnId && !m.live && it.key == rows.lastOrNull()?.key
                    },
                    engine = engine,
                    platform = platform,
                    onAction = remember(scope, engine) { { key: String, text: String -> scope.launch { agentThreadSend(engine, text, key) } } },
                )
            }
        }
    }
}
