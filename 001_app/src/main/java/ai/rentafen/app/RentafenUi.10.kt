/*
 * Renders the agent conversation column: a header with the agent name and status, a scrolling
 * transcript, a one-line notice, and a divider followed by empty space for the dock. All content
 * is read from AppState and the engine. The transcript merges stored trip messages and operator
 * questions with the live agent items. An arrival gate is kept per active trip, and the list
 * scrolls to its end whenever the row count, the last reply's size or the rating prompt changes.
 * The inPane flag hides the drag handle and Close pill and passes justifyEnd to the thread rows.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Strokes

/**
 * The strip, the transcript and the notice row all use this as their horizontal padding, so
 * changing it moves all three together.
 */
private val SHEET_MARGIN = 0.dp

/**
 * This is subtracted in dockSlotH, so the reserved slot is half the dock height plus dockGap plus
 * 8dp; with dockHeight 64dp and dockGap 12dp that is 32 + 12 + 8 = 52dp.
 */
private val SHEET_DOCK_INSET = (V.dockHeight / 2)

@Composable
private fun AgentThread(
    engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier,
    inPane: Boolean
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Header strip, thread list, notice line, then space reserved for the dock.
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // Drag handle, shown only in the drawer (not in the pane).
        Box(
            Modifier.fillMaxWidth().height(20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 20dp outer box is kept even in the pane, so the header sits at the same height
            // in both layouts.
            if (!inPane) {
                Box(
                    Modifier.size(36.dp, 4.dp)
                        .clip(CircleShape)
                        .background(V.line2)
                )
            }
        }
        // Context strip: mark and name on the left, close pill on the right (drawer only).
        run {
            val strip = probe(Modifier.fillMaxWidth().height(56.dp),
                "context-strip")
            Row(strip.drawBottomLine().padding(horizontal = SHEET_MARGIN),
                verticalAlignment = Alignment.CenterVertically) {
                if (MARK_GLYPH) {
                RentafenAgentMark(AGENT_RUN_MARK, MarkState.STILL,
                    modifier = probe(Modifier, "agent-head-mark"))
                Spacer(Modifier.width(10.dp))
                }
                Column(Modifier.weight(1f)) {
                    AgentNameRow("Charter adviser",
                        modifier = probe(Modifier, "agent-head-name"),
                        state = if (st.thinking) MarkState.THINKING else MarkState.STILL)
                    Spacer(Modifier.height(3.dp))
                    AgentStatusLine(busy = st.thinking, idle = engine.contextLine(st))
                }
                if (!inPane) {
                    Pill("Close", solid = false) { engine.closeAgent() }
                }
            }
        }
        // Transcript: stored messages (with operator questions) joined with the live agent items.
        run {
            val listState = androidx.compose.foundation.lazy.rememberLazyListState()
            val agentItems = st.agent
            val activeTrip = engine.threadTrip(st)
            // This is null when there is no active trip or messages have not arrived; oneThread
            // then receives only the live items.
            val storedThread = activeTrip?.let {
                st.messages?.let {
                    threadWithQuestions(it, st.operatorQuestions) { questionId -> threadLabelOf(st, questionId) }
                }
            }
            val rows = oneThread(storedThread, st.threadCut, agentItems)
            // Keying on activeTrip gives each trip a fresh gate, so gate state from one trip does
            // not carry into another.
            val scrollGate = remember(activeTrip) { ArrivalGate(600L) }
            // A plain remembered array holds the previous composition's live count without causing
            // recomposition when it is written.
            val liveSeen = remember { IntArray(1) }
            // The live list shrank (cleared or replaced): start arrivals over.
            if (agentItems.size < liveSeen[0]) {
                scrollGate.reset()
            }
            liveSeen[0] = agentItems.size
            // While a trip is active but its stored messages are still null, the rows are not
            // settled into the gate.
            if (activeTrip == null || storedThread != null) {
                scrollGate.settle(rows.map { it.key })
            }
            val rowCount = rows.size
            // This value changes as the last reply grows; for example, 120 characters and 2 cards
            // give 122. It is null when the last live item is not a Reply.
            val answerSignal = (agentItems.lastOrNull() as? AgentItem.Reply)?.let { r ->
                r.text.length + r.cards.size
            }
            val ratingSignal = st.rating?.askComment
            // Follow the end of the thread when the rows, the last reply or the rating prompt change.
            androidx.compose.runtime.LaunchedEffect(
                rowCount,
                answerSignal,
                ratingSignal
            ) {
                // This skips the scroll when there is no row to scroll to.
                if (rows.isNotEmpty()) {
                    scrollToThreadEnd(listState)
                }
            }
            LazyColumn(
                modifier = probe(
                    Modifier.weight(1f).fillMaxWidth().fadeTopEdge().fadeBottomEdge(),
                    "messages-thread"
                ),
                state = listState,
                contentPadding = PaddingValues(start = SHEET_MARGIN, top = 16.dp,
                    end = SHEET_MARGIN, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // thinking is fixed to false here, so the header's status line is the only place
                // st.thinking shows in this column.
                threadItems(rows, agentItems, justifyEnd = inPane, st = st,
                    thinking = false, m = engine, arrivalGate = scrollGate, t = t,
                    platform = platform, scope = scope)
            }
        }
        // One status line: the client-call notice, else the sending or message notice.
        run {
            val statusRow = probe(Modifier.fillMaxWidth().height(22.dp)
                .padding(horizontal = SHEET_MARGIN), "message-notice")
            Box(statusRow, contentAlignment = Alignment.CenterStart) {
                // The client-call notice wins, then the sending text, then st.messageNotice. When
                // all are null nothing is drawn, but the 22dp row still keeps its height.
                val notice = clientCallNotice(engine) ?: if (st.messageSending) "Sending your question…" else st.messageNotice
                notice?.let { n ->
                    BasicText(n, a11yLive(Modifier),
                        style = t.sans(11.5.sp, V.t2, lineHeightMul = 1.2f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
        }
        DockDivider(tag = "sheet-dock-divider")
        // Reserve vertical space for the dock below the divider.
        val dockSlotH = V.dockHeight + V.dockGap - SHEET_DOCK_INSET + 8.dp
        // The hairline is taken off the slot height, so the space under the divider is dockSlotH
        // minus Strokes.hairline.
        Spacer(Modifier.fillMaxWidth().height(dockSlotH - Strokes.hairline))
    }
}
