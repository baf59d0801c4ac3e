/*
 * Lays out the handset screen as one column, capped at DeskSlots.maxWidth and centred at the top:
 * a bar with the title, pairing line and Unpair, then a status line, then the Who and Call slots.
 * Every line it shows is read from the DeskUi snapshot st. Unpair is the only action wired here,
 * and it runs handsetUnpairBody(engine) on a coroutine scope kept for this composition. The Who
 * and Call areas are filled by handsetWhoContent and handsetCallContent.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The handset board: a bar with the pairing line and Unpair, a status line
 * for errors, then the Who and Call slots.
 */
@Composable
private fun HandsetBoard(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // Compose cancels this scope when HandsetBoard leaves the composition, so work started by
    // Unpair is tied to the screen. The click callback is not a suspend function, so it needs the
    // scope to launch handsetUnpairBody.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            probe(Modifier.widthIn(max = DeskSlots.maxWidth).fillMaxSize(), "desk-handset"),
        ) {
            // Bar — title, pairing line and Unpair.
            Row(
                drawBehindLine(
                    probe(
                        Modifier
                            .fillMaxWidth()
                            .height(DeskSlots.bar)
                            .padding(horizontal = 16.dp),
                        "desk-bar",
                    ),
                    false,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight(1f) the text column takes all the bar width the Unpair pill leaves,
                // so long text is cut off rather than pushing the pill out.
                Column(Modifier.weight(1f)) {
                    BasicText(
                        "Acme desk · handset" + if (st.canary) " · canary" else "",
                        style = t.sans(15.sp, V.t1, FontWeight.SemiBold, 1.2f),
                        maxLines = 1,
                    )
                    // With no agentName the line shows a single space, so it still takes a text
                    // line's height and the title does not shift when pairing appears or clears.
                    BasicText(
                        st.agentName?.let { "Paired with $it's desk" } ?: " ",
                        style = t.sans(12.sp, V.t3, lineHeightMultiplier = 1.3f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Box(probe(Modifier, "desk-handset-unpair")) {
                    // The pill gets tapIf = !st.busy, so whether it accepts taps follows the busy
                    // flag on each recomposition.
                    Pill(
                        label = "Unpair",
                        border = false,
                        tapIf = !st.busy,
                    ) { scope.launch { handsetUnpairBody(engine) } }
                }
            }
            // weight(1f) gives this column all the height below the fixed-height bar.
            Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
                // Status line — the current error, if any.
                Box(
                    probe(Modifier.fillMaxWidth().height(DeskSlots.status), "desk-status"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    st.error?.let {
                        BasicText(
                            it,
                            modifier = a11yLive(Modifier),
                            style = t.sans(13.sp, V.signal),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Slot("desk-handset-who", DeskSlots.who) {
                    handsetWhoContent(st, t)
                }
                Slot("desk-call", DeskSlots.call, false) {
                    handsetCallContent(engine, st)
                }
            }
        }
    }
}
