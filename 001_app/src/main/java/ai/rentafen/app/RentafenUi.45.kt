/*
 * Private composable and layout helpers that build parts of the trip canvas from AppState. The
 * header shows OptionsModeHeader when optionsMode returns non-null for the home journey, options
 * and requested id, and otherwise a stage eyebrow above the trip title. The fade and pane-top
 * helpers write into a GraphicsLayerScope or a MutableState, so callers run them from layer and
 * layout callbacks. A TripPane value selects the options or documents pane.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Helpers for the trip canvas: the header, the trip pane switch, the fade and pane-top
// tracking, and the recomposition wrappers for the no-trip home and the where-to row.
@Composable
private fun noTripHomeRetry(engine: RentafenEngine, st: AppState) {
    NoTripHome(engine, st)
}

@Composable
private fun whereToQuoteRowRetry(onLayout: ((TextLayoutResult) -> Unit)?, onClick: () -> Unit) {
    WhereToQuoteRow(onLayout, onClick)
}

private fun whereToQuoteRowOnLayout(it: TextLayoutResult) {
}

@Composable
private fun tripCanvasHeader(engine: RentafenEngine, t: VType, today: Day, st: AppState) {
    val trip = st.homeTrip
    // A timeline's demo stage applies only when its tripId matches the home trip id, so a timeline
    // for another trip gives null.
    val demoStage = st.timeline?.takeIf { it.tripId == trip?.id }?.demoStage
    // The early return means options mode replaces the eyebrow and title column entirely.
    if (trip != null && optionsMode(st.homeJourney, st.homeOptions, st.requestedId) != null) {
        OptionsModeHeader(engine, trip, if (demoStage != null) "Demo trip · ${demoLabel(demoStage)}" else "Next trip", demoStage != null)
        return
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val stage = trip?.journeyStage
        BasicText(
            text = when {
                demoStage != null -> "DEMO TRIP · ${demoLabel(demoStage)}"
                stage == "landed" || stage == "closed" -> "LAST TRIP"
                stage == "in_flight" -> "THIS TRIP"
                else -> "NEXT TRIP"
            },
            style = t.eyebrow(if (demoStage != null) V.voice else V.t3),
        )
        Spacer(Modifier.height(4.dp))
        val day = Day.parse(trip?.departureDate)
        // A null day drops the comma, e.g. just the place.
        BasicText(
            text = if (trip == null) "No trip yet" else trip.place + if (day != null) ", " + relativeDay(day, today) else "",
            style = t.serif(26.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun tripCanvasFade(landed: Boolean, st: AppState, graphicsLayer: GraphicsLayerScope) {
    // Alpha is 0 only when landed and postTripLoading are both true.
    graphicsLayer.alpha = if (landed && st.postTripLoading) 0f else 1f
}

// Records the pane's top edge (window y position) in pixels.
private fun tripCanvasPaneTopTracker(paneTopPx: MutableState<Float>, it: LayoutCoordinates) {
    // The value is overwritten on each call.
    paneTopPx.value = it.positionInWindow().y
}

@Composable
private fun tripCanvasPane(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, pane: TripPane) {
    when (pane) {
        TripPane.OPTIONS -> OptionsPane(engine, st)
        TripPane.DOCUMENTS -> DocumentsPane(engine, st, platform)
    }
}
