/*
 * Renders the home screen's empty state when no trip is active: an optional back-to-trip row, a
 * card with a status mark, a heading, intro copy and up to four suggestion chips, then a
 * quote-request row. It reads AppState, sends taps to RentafenEngine and launches suspend work in
 * the given CoroutineScope.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/** No-trip mode Home: the empty state that lets the passenger start a trip. */
@Composable
private fun ColumnScope.noTripHomeContent(st: AppState, engine: RentafenEngine, scope: CoroutineScope, t: VType) {
    // from is non-null only when st.newTrip is true and st.noTrip is false; in every other case
    // BackToTripRow gets null.
    val from = if (st.newTrip && !st.noTrip) st.homeTrip?.place else null
    // Keying remember on engine keeps one lambda instance across recompositions until the engine
    // changes.
    BackToTripRow(from, remember(engine) { { engine.backToTrip() } })

    // Card with the identity line, the "Where to?" heading, the intro copy
    // and the suggestion chips.
    Column(
        Modifier.fillMaxWidth().height(WHERE_TO_HEIGHT).probe("where-to").clip(RoundedCornerShape(V.rCard))
            .background(V.s1).border(1.dp, V.line, RoundedCornerShape(V.rCard))
            .padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        // The mark switches to THINKING while st.thinking is set and is IDLE otherwise.
        WhoRow(if (st.thinking) MarkState.THINKING else MarkState.IDLE, "Search and plan")
        Spacer(Modifier.height(14.dp))
        BasicText("Where to?", style = t.serif(34.sp), modifier = Modifier.a11yHeading(), maxLines = 1)

        Spacer(Modifier.height(8.dp))
        // Fixed-height slot for the intro copy.
        Box(Modifier.fillMaxWidth().height(62.dp).probe("where-to-intro")) {
            BasicText(
                "Tell me the route, the day and how many are flying. I'll price it, look for empty legs and suggest the right aircraft.",
                style = t.sans(14.sp, V.t2, lineHeight = 1.45f), maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(14.dp))
        // The chip slot keeps its height when empty and fades in and out.
        val chips = st.noTripChips.take(4)
        // The target is 0 when no chips remain and 1 otherwise, so the slot fades over a 240 ms
        // tween instead of collapsing; for example, six chips in state still show only the first
        // four.
        val chipShown = animateFloatAsState(
            if (chips.isEmpty()) 0f else 1f,
            animationSpec = motionTween(240, V.ease),
            label = "where-to-chips"
        )
        // The State object itself is passed, so its value is read inside the layer block rather
        // than during composition.
        Column(
            Modifier.fillMaxWidth().height(WHERE_TO_CHIP_SLOT).probe("where-to-chips")
                .graphicsLayer { chipsFadeLayer(chipShown, this) }
        ) {
            // Each chip pair is destructured into key and words, and a tap hands both to chipTap
            // along with the scope.
            CardActions(chips.map { (key, words) -> CardAction(key, words) }, false, 0.dp) { key, words ->
                chipTap(scope, engine, key, words)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // The remembered callback launches startQuoteRequest in the scope, so the click returns
    // without waiting for it.
    WhereToQuoteRow(
        onClick = remember(scope, engine) { { scope.launch { startQuoteRequest(engine) } } },
    )
    Spacer(Modifier.height(24.dp))
}
