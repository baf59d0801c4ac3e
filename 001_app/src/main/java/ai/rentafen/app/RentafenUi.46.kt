package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween

/**
 * The exit row at the end is drawn on every path, including when there is no trip.
 */
@Composable
private fun tripCanvasContent(
    st: AppState,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    paneTopPx: MutableState<Float>,
) {
    val trip = st.homeTrip
    // Options mode is only looked up when a trip exists, so with no trip omHere stays null and the
    // sections gated on omHere == null still draw.
    val omHere = if (trip != null) optionsMode(st.homeJourney, st.homeOptions, st.requestedId) else null
    // A live option search takes over the screen; the band, line and slot below return
    // once it closes.
    if (omHere != null) {
        Box(tripEnter(Modifier, 1)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OptionsModeBody(engine, st, omHere, platform)
            }
        }
    }
    if (trip != null && omHere == null) {
        // The route band, then the turn-status line.
        Box(tripEnter(Modifier, 0)) { RouteBand(trip, st) { engine.openFlightStatusAsync() } }
        Box(tripEnter(Modifier, 1).arrival(st.journeys[trip.id]?.stage)) {
            TurnLine(st.journeys[trip.id], trip.status, opPayStateFor(st, trip.id), engine::retry)
        }
    }

    // With no trip this compares null to "landed" and is false.
    val landed = trip?.journeyStage == "landed"
    // A report whose postTripFor names a different trip id stays hidden, even after landing.
    if (landed && st.postTrip != null && st.postTripFor == trip?.id) {
        // The post-trip report, mounted only once the trip has landed and bound to the trip
        // it was made for.
        Box(tripEnter(Modifier, 2).arrival(st.postTripFor)) {
            PostTripCard(engine, st, platform)
        }
    }

    // One graphics layer shared by the sections below, set from the landed state.
    val below = Modifier.graphicsLayer { tripCanvasLayer(landed, st) }
    if (omHere == null) {
        // The journey slot, told whether the post-trip feedback is showing.
        val feedbackUp = landed && st.postTripFor == trip?.id && st.postTrip?.feedback != null
        Box(
            tripEnter(below, 2).animateContentSize(motionTween(240, V.ease)),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                JourneySlot(engine, st, !feedbackUp, platform)
            }
        }

        // The pane body: a fixed height for the options pane, otherwise sized to its content.
        // Its position is reported to paneTopPx.
        Box(
            tripEnter(
                probe(below.fillMaxWidth().then(
                    if (st.pane == TripPane.OPTIONS)
                        Modifier.height(paneBodyHeight(st, PANE_HEIGHT))
                    else Modifier.animateContentSize(motionTween(240, V.ease)),
                ), "pane-body"
                ).onGloballyPositioned { tripCanvasPaneTop(paneTopPx, it) },
                3,
            )
        ) {
            // During the fade both the old and new pane are composed, so the lambda draws the pane
            // it is given rather than reading st.pane.
            Crossfade(
                targetState = st.pane,
                animationSpec = motionTween(240),
                label = "pane",
            ) { pane -> tripCanvasPane(engine, st, platform, pane) }
        }

        // The payments slot.
        Box(tripEnter(below, 4)) {
            PaymentsSlot(engine, st, platform)
        }
    }

    // The exit row - leave the trip.
    Box(tripEnter(below, 4)) {
        // This sits outside the omHere check, so the exit row also shows during an option search,
        // with the 40dp spacer after it.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TripExitRow(engine, st)
        }
    }

    // Clearance below the last section.
    if (omHere != null) Spacer(Modifier.height(40.dp))
}
