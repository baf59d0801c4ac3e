package ai.rentafen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.agentThreadContent(
    rows: List<ThreadRow>, items: List<AgentItem>, inPane: Boolean,
    st: AppState, engine: RentafenEngine, gate: ArrivalGate, t: VType,
    platform: RentafenPlatform, scope: CoroutineScope,
) {
    // Only a day change earns a separator; days come from each message itself.
    val dayOf = { m: TripMessage -> agentDayLabel(engine, m) }
    // Keys of the stored rows that open a new day.
    var seenDay: String? = null
    // This pass applies the same rule as the loop below, ahead of it, so runStarts knows the
    // divider rows before any item is emitted. A null day neither marks a row nor resets seenDay,
    // so days A, A, null, B mark the first and fourth rows.
    val separated = rows.filterIsInstance<ThreadRow.Stored>().mapNotNull { r ->
        dayOf(r.message)?.takeIf { it != seenDay }?.let { seenDay = it; r.key }
    }.toSet()
    val runStarts = agentRunStarts(
        rows,
        // A run never crosses a day divider.
        separated = separated,
    )

    item("intro") { agentThreadIntro(st = st) }

    var lastDay: String? = null
    rows.forEach { row ->
        when (row) {
            is ThreadRow.Stored -> {
                val d = dayOf(row.message)
                // A null day adds no separator and keeps lastDay, which keeps these separators on
                // exactly the rows in separated.
                if (d != null && d != lastDay) {
                    lastDay = d
                    // Without a clock the label is the day alone.
                    val label = d + (clockOf(row.message.at)?.let { " $it" } ?: "")
                    // The "sep-" prefix keeps separator keys apart from row keys, since keys in a
                    // lazy list must be unique.
                    item("sep-${row.key}") {
                        agentThreadDaySeparator(gate, row, label, t)
                    }
                }
                item(row.key) {
                    agentThreadStored(runStarts = runStarts, row = row, rows = rows, gate = gate, m = row.message)
                }
            }
            // In-flight rows, keyed by their stable ids.
            is ThreadRow.Live -> {
                item(row.key) {
                    agentThreadLive(
                        row = row, gate = gate, items = items, runStarts = runStarts,
                        st = st, engine = engine, platform = platform, scope = scope,
                        rows = rows,
                    )
                }
            }
        }
    }

    // The intro helpers while the conversation is still empty.
    if (items.isEmpty() && !(inPane && whereToShown(st))) {
        item("chips") { agentThreadChips(st = st, scope = scope, engine = engine) }
    }

    // Bottom breathing room below the last reply.
    item("tail") { Spacer(Modifier.height(24.dp)) }
}

/** The opening line of the intro turn. */
@Composable
private fun introTurnGreeting(t: VType) {
    BasicText(
        "Tell me where and when, and I'll price it, look for empty legs, suggest the right aircraft and start your quote.",
        style = t.sans(15.5.sp, V.t1, lineHeight = 1.5f),
    )
}

/** The intro turn's ask, naming the home trip when there is one. */
@Composable
private fun introTurnTripAsk(st: AppState, t: VType) {
    // A missing home trip or place falls back to "your trip".
    val trip = st.homeTrip?.place?.let { "your $it trip" } ?: "your trip"
    BasicText(
        "Ask me anything about $trip. The Skyvale team is always one tap away.",
        style = t.sans(15.5.sp, V.t1, lineHeight = 1.5f),
    )
}

/** An agent reply; errors read in the secondary colour. */
@Composable
private fun agentReplyBody(r: AgentItem.Reply) {
    AgentReply(r.text, r.live, if (r.error) V.t2 else V.t1)
}

// ── Turn-level trust + actions ─────────────────────────────────────────────────

/** The rating row under an agent turn. */
@Composable
private fun turnRatingFoot(
    engine: RentafenEngine,
    rating: TurnRating?,
    platform: RentafenPlatform,
) {
    // Callers must pass a non-null rating; a null one throws here.
    TurnRatingRow(engine, rating!!, platform, true)
}

/** A product card that pops in. */
@Composable
private fun productCardWrapper(pop: Boolean, card: Card, onAction: (Any, Any) -> Unit) {
    PopIn(pop) {
        AgentCard(card, onAction)
    }
}
