/*
 * Renders the desk's top bar: a title with an optional canary tag, a one-line status beneath it,
 * and action pills on the right. Day plan and pair run suspend actions on a scope tied to this
 * composition, while sign-out calls the engine directly and shows only when the engine did not
 * come from app sign-in.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Top bar with the title, the progress line and the day-plan, pair and sign-out pills.
@Composable
private fun DeskBar(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    Row(modifier = Modifier.fillMaxWidth()
        .height(DeskSlots.bar).padding(horizontal = 16.dp).probe("desk-bar").drawBehindLine(false),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            BasicText("Rentafen desk" + (if (st.canary) " · canary" else ""),
                style = t.sans(15.sp, V.t1, FontWeight.SemiBold, 1.2f),
                maxLines = 1)
            // The status line falls back in order: the progress line, then "Signed in as A" when
            // only the agent name A is set, then a single space when both are null.
            val progressLine = st.progressLine ?: st.agentName?.let { "Signed in as $it" } ?: " "
            BasicText(
                progressLine,
                modifier = Modifier.fillMaxWidth().probe("desk-progress"),
                style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Remembered on scope and engine so Pill gets the same onClick across recompositions;
            // the trailing Unit makes the lambda return Unit instead of the Job from launch.
            val dayPlan = remember(scope, engine) { { scope.launch { dayPlanAction(engine) }; Unit } }
            Pill("Day plan", false, enabled = st.mode != DeskMode.LOADING, onClick = dayPlan)
            // The fixed 104dp width keeps the pill the same size whether it reads "Paired" or
            // "Pair phone".
            Box(
                Modifier.width(104.dp).probe("desk-pair-button"),
                contentAlignment = Alignment.Center,
            ) {
                val pair = remember(scope, engine) { { scope.launch { pairAction(engine) }; Unit } }
                Pill(if (st.line.paired) "Paired" else "Pair phone", false, enabled = st.mode != DeskMode.LOADING, onClick = pair)
            }
            if (!engine.fromAppSignIn) {
                // Keyed only on engine because sign-out launches no coroutine.
                val signOut = remember(engine) { { engine.signOut() } }
                Pill("Sign out", false, onClick = signOut)
            }
        }
    }
}
