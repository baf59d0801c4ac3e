/*
 * Composable helpers for an agent chat thread, building each live row, the intro turn and a row of
 * suggestion chips. User items and replies enter through RiseIn, keyed by the row key and a shared
 * ArrivalGate. Chip taps launch sendChipWords on the caller's coroutine scope.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun agentThreadLiveRow(
    row: ThreadRow,
    gate: ArrivalGate,
    items: List<AgentItem>,
    runStarts: Set<Int>,
    st: AppState,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    scope: kotlinx.coroutines.CoroutineScope,
    rows: List<ThreadRow>,
) {
    // The cast throws if the row is not Live, so callers must pass only Live rows.
    row as ThreadRow.Live
    val i = row.index
    when (val item = row.item) {
        is AgentItem.User -> RiseIn(gate, row.key) { agentThreadUserItem(item) }
        is AgentItem.Reply -> Box(if (i == items.lastIndex && !item.live) a11yLive(Modifier) else Modifier) {
            RiseIn(gate, row.key) {
                agentThreadReplyContent(item, i, items, runStarts, row, st, engine, platform, scope, rows)
            }
        }
    }
}

// Launches the send of a tapped chip's words on the given scope.
private fun agentThreadChipSend(scope: kotlinx.coroutines.CoroutineScope, engine: RentafenEngine, key: String, words: String) {
    scope.launch { sendChipWords(engine, words, key) }
}

private fun agentThreadDayLabel(engine: RentafenEngine, m: TripMessage): String? {
    // Returns null when the timestamp does not parse, so no label is shown.
    val day = Day.parse(m.at) ?: return null
    return relativeDay(day, engine.today()).replaceFirstChar { it.uppercase() }
}

@Composable
private fun agentThreadIntro(st: AppState) { IntroTurn(st) }

@Composable
private fun agentThreadChips(st: AppState, scope: kotlinx.coroutines.CoroutineScope, engine: RentafenEngine) {
    Box(probe(Modifier.fillMaxWidth(), "thread-chips")) {
        // Keying remember on scope and engine keeps one send lambda until either changes.
        CardActions(st.shownChips.map { CardAction(it.first, it.second) }, false, 0.dp, onSend = remember(scope, engine) { { key, words -> agentThreadChipSend(scope, engine, key, words) } })
    }
}
