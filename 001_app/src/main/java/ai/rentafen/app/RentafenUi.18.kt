/*
 * Builds parts of the Trips screen in Compose: a checklist row, the screen wrapper and a test for
 * the "where to?" prompt. TripScreen and whereToShown both read AppState's noTrip and newTrip
 * flags, so the cross-fade state and the prompt agree whenever the Trips tab is showing. Checklist
 * rows take their text styles from LocalVType and their colours from V.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/** One checklist line: a numbered (or ticked) circle, the label and trailing content. */
@Composable
private fun ChecklistRow(
    n: Int,
    label: String,
    done: Boolean,
    tag: String = "check-$n",
    trailing: @Composable () -> Unit,
) {
    val t = LocalVType.current
    // The row is full width and 52dp tall, passed through probe with its tag (default "check-3"
    // when n is 3), then given a bottom line.
    Row(
        (probe(Modifier.fillMaxWidth().height(52.dp), tag)).drawBottomLine(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A done step fills and borders the 22dp circle with V.voice; an open step keeps it
        // transparent with a V.line2 border.
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .background(if (done) V.voice else Color.Transparent)
                .border(1.dp, if (done) V.voice else V.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A done step shows a drawn tick in place of its number.
            if (done) Canvas(Modifier.size(10.dp)) {
                // Check mark
                val stroke = 1.5.dp.toPx()
                // The short stroke runs from 10%/55% to 40%/85% of the 10dp box, about (1, 5.5)dp
                // to (4, 8.5)dp.
                drawLine(
                    Color.White,
                    Offset(size.width * 0.1f, size.height * 0.55f),
                    Offset(size.width * 0.4f, size.height * 0.85f),
                    stroke,
                    StrokeCap.Round,
                )
                // It starts where the short stroke ends, so the round caps join into one tick.
                drawLine(
                    Color.White,
                    Offset(size.width * 0.4f, size.height * 0.85f),
                    Offset(size.width * 0.9f, size.height * 0.15f),
                    stroke,
                    StrokeCap.Round,
                )
            }
            else BasicText(n.toString(), style = t.sans(11.sp, V.t2, FontWeight.Medium, 1.2f))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the leftover width, which pushes trailing to the right
        // edge.
        BasicText(label, style = t.sans(14.5.sp, V.t1, height = 1.3f), modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Trips screen: cross-fades over 600ms between the first-trip state and the regular state. */
@Composable
private fun TripScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val noTrip = st.noTrip || st.newTrip
    // Crossfade passes each state in as none, so the content fading out keeps its old value rather
    // than the current noTrip.
    Crossfade(
        targetState = noTrip,
        animationSpec = motionTween(600, V.ease),
        label = "first-trip",
    ) { none ->
        TripScreenContent(engine, st, platform, none)
    }
}

/** Whether the "where to?" prompt shows: only on the Trips tab with no trip or a new trip. */
fun whereToShown(st: AppState): Boolean = st.tab == Tab.TRIPS && (st.noTrip || st.newTrip)
