/*
 * Renders a one-line status label that, while busy, rotates through fixed phase messages on a
 * timer and otherwise shows the caller's idle text. A keyed effect owns the phase index, which the
 * text only reads.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.reduceMotion

// The AgentStatusLine composable shows a status line that cycles through phase messages while busy.
@Composable
private fun AgentStatusLine(busy: Boolean, idle: String) {
    val phases = listOf(
        "Reading your trip",
        "Checking aircraft sizes",
        "Pricing from recent quotes",
    )
    val v = LocalVType.current
    var phase by remember { mutableStateOf(0) }
    val reduced = reduceMotion()
    // Each change of busy or reduced cancels the loop and restarts at phase 0; with reduced motion
    // a busy line stays on the first message.
    LaunchedEffect(busy, reduced) {
        phase = 0
        if (busy && !reduced) {
            while (true) {
                kotlinx.coroutines.delay(2200)
                // Wraps modulo the three messages: every 2.2 s it steps 0 to 1, then 2, then back
                // to 0.
                phase = (phase + 1) % phases.size
            }
        }
    }
    Box(
        probe(Modifier.fillMaxWidth().height(14.dp), if (busy) "agent-status" else "agent-status-idle"),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicText(
            text = if (busy) phases[phase] else idle,
            style = v.sans(11.sp, V.t3, lineHeightMultiplier = 1.2f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = a11yLive(Modifier).semantics(mergeDescendants = false) {
                if (busy) {
                    invisibleToUser()
                }
                contentDescription = idle
            },
        )
    }
}
