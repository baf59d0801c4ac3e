/*
 * Lays out the desk screen as one centred column, capped at a maximum width, with a fixed top bar
 * over a scrolling body of slots. Sheets are drawn over that column. The same engine and UI state
 * are handed to every slot, row and sheet. The state alone decides which optional slot and which
 * sheets appear.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DeskBoard(engine: DeskEngine, st: DeskUi) {
    // Children of a Box paint in order, so the sheets composed after the column sit on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.widthIn(max = DeskSlots.maxWidth).fillMaxSize()) {
            DeskBar(engine, st)

            // weight(1f) gives the scroll area only the height left below DeskBar, so the bar
            // stays put while this part scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                StatusLine(st)

                Slot("desk-who", DeskSlots.who) { slotWho(st) }
                Slot("desk-they", DeskSlots.they) { slotThey(st, engine) }
                Slot("desk-trip", DeskSlots.trip) { slotTrip(engine, st) }
                Slot("desk-goal", DeskSlots.goal) { slotGoal(engine, st) }
                // The thread slot needs both CARD mode and a non-null appThread; otherwise it is
                // skipped.
                if (st.mode == DeskMode.CARD && st.appThread != null) {
                    Slot("desk-thread", DeskSlots.thread) { slotThread(engine, st) }
                }
                Slot("desk-call", DeskSlots.call, line = false) { slotCall(engine, st) }

                // Voice line controls, then the preview of a pending confirm.
                LivePanel()
                ConfirmRow(engine, st)

                Slot("desk-notes", DeskSlots.notes) { slotNotes(engine, st) }
                Slot("desk-next", DeskSlots.next, line = false) { slotNext(engine, st) }
                Spacer(Modifier.height(24.dp))
            }
        }

        // With several sheets open, PairSheet paints topmost and DayPlanSheet lowest. ConfirmSheet
        // is composed on every pass, with no check here.
        if (st.dayOpen) DayPlanSheet(engine, st)
        ConfirmSheet(engine, st)
        if (st.line.pairOpen) PairSheet(engine, st)
    }
}
