/*
 * Draws the desk's bottom control row from one DeskUi snapshot and holds no state of its own
 * beyond a coroutine scope. Each pill's enabled flag decides which DeskEngine action a tap can
 * start, and the action itself runs in a nextRow helper.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Row of desk controls: the next/start, break and end-shift pills, whose labels and
// enabled states depend on the desk mode. Each button launches its action on a scope
// remembered for the row.
@Composable
private fun NextRow(engine: DeskEngine, st: DeskUi) {
    // The scope belongs to the composition, so any launched action is cancelled if the row leaves
    // the screen.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(132.dp).probe("desk-next-button")) {
            when (st.mode) {
                DeskMode.CARD -> {
                    // Next needs a chosen outcome and no call in progress; for example, an outcome
                    // set while callPhase is IN_CALL still leaves it disabled.
                    val enabled = !st.busy && st.outcome != null &&
                        st.callPhase != CallPhase.DIALLING && st.callPhase != CallPhase.IN_CALL
                    Pill("Next", primary = true, enabled = enabled) { scope.launch { nextRowCard(engine) } }
                }
                DeskMode.INBOUND -> {
                    // Next is enabled in wrap-up, or once the inbound record has enquiry_recorded
                    // set and no call is live; a null inbound makes that second case false.
                    val enabled = !st.busy && (st.callPhase == CallPhase.WRAP_UP ||
                        (st.inbound?.bool("enquiry_recorded") == true && st.callPhase != CallPhase.IN_CALL))
                    Pill("Next", primary = true, enabled = enabled) { scope.launch { nextRowInbound(engine) } }
                }
                DeskMode.NOT_STARTED -> Pill("Start", primary = true, enabled = !st.busy) {
                    scope.launch { nextRowStart(engine) }
                }
                // These four modes share the ready action; any other mode gets a disabled Next
                // whose handler does nothing.
                DeskMode.READY, DeskMode.BREAK, DeskMode.FILL, DeskMode.QUEUE_EMPTY ->
                    Pill("Next", primary = true, enabled = !st.busy) { scope.launch { nextRowReady(engine) } }
                else -> Pill("Next", primary = true, enabled = false) {}
            }
        }
        Spacer(Modifier.weight(1f))
        // Break is also disabled while already in BREAK, but End shift can still be pressed from
        // BREAK.
        val onShift = st.mode in setOf(DeskMode.READY, DeskMode.FILL, DeskMode.QUEUE_EMPTY, DeskMode.BREAK)
        Box(Modifier.probe("desk-break-button")) {
            Pill("Break", primary = false, enabled = onShift && st.mode != DeskMode.BREAK && !st.busy) {
                scope.launch { nextRowBreak(engine) }
            }
        }
        Box(Modifier.probe("desk-end-button")) {
            Pill("End shift", primary = false, enabled = onShift && !st.busy) {
                scope.launch { nextRowEndShift(engine) }
            }
        }
    }
}
