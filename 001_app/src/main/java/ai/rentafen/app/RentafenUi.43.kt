/*
 * Supplies small pieces of the trip screen: a check mark drawing, a switch between the no-trip
 * home and the trip canvas, alpha and save helpers, and the no-trip header text. The helpers share
 * no state; each works only on the engine, state or scope passed to it.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Converted to pixels at draw time, so both strokes follow screen density.
 */
private val CheckStrokeWidth = 1.8.dp

/**
 * Hands the answer and token to the engine's asynchronous push; nothing here waits for or checks a
 * result.
 */
private fun pushAnswerAction(engine: RentafenEngine, granted: Boolean, token: String) {
    engine.pushAnsweredAsync(granted, token)
}

// Two round-capped strokes forming a check mark, scaled to the canvas width.
private fun DrawScope.drawChecklistLine() {
    // Both axes scale by width, so on a 20px canvas the shared corner sits at (7.6, 17.6).
    val w = size.width
    drawLine(
        color = V.onVoice,
        start = Offset(w * 0.05f, w * 0.55f),
        end = Offset(w * 0.38f, w * 0.88f),
        strokeWidth = CheckStrokeWidth.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = V.onVoice,
        start = Offset(w * 0.38f, w * 0.88f),
        end = Offset(w * 0.95f, w * 0.15f),
        strokeWidth = CheckStrokeWidth.toPx(),
        cap = StrokeCap.Round,
    )
}

@Composable
private fun tripScreenContent(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, none: Boolean) {
    // When none is true only the empty home is built.
    if (none) {
        NoTripHome(engine, st)
    } else {
        TripCanvas(engine, st, platform)
    }
}

private fun State<Float>.noTripHomeAlpha(): Float = value

/**
 * Copies the state's current value into the layer alpha each time this block runs.
 */
private fun GraphicsLayerScope.setNoTripHomeAlpha(shown: State<Float>) {
    alpha = shown.noTripHomeAlpha()
}

/**
 * Returns at once; the save lives as long as the given scope.
 */
private fun CoroutineScope.launchNoTripSave(engine: RentafenEngine, key: String, words: String) {
    launch { saveNoTripWords(engine, words, key) }
}

@Composable
private fun noTripHomeContent(st: AppState, t: VType) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp).probe("no-trip-header"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Needs newTrip set and noTrip clear, so newTrip and noTrip both true still shows YOUR
        // TRIPS.
        val adding = st.newTrip && !st.noTrip
        BasicText(
            if (adding) "NEW TRIP" else "YOUR TRIPS",
            style = t.eyebrow(V.t3),
        )
        Spacer(Modifier.height(4.dp))
        BasicText(
            if (adding) "Plan a new trip" else "Nothing booked yet",
            modifier = Modifier.a11yHeading(),
            style = t.serif(26.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
