package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * The trip canvas's top line: on Options, the partner's next line; otherwise the pane's title,
 * followed by the help and edit buttons while a trip is open.
 */
@Composable
private fun TripCanvasFeatureBar(om: OptionsMode?, st: AppState, trip: TripView?, engine: RentafenEngine) {
    if (om != null) {
        // Only an answer that belongs to this trip is shown alongside the line.
        OptionsNextLine(
            optionsNextLine(
                st.homeJourney,
                om,
                answerView(st.homeJourney, st.choice?.takeIf { it.tripId == trip?.id }),
            ),
            om == OptionsMode.ASK || clientsTurn(st.homeJourney),
        )
    } else {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heading takes all width left over by the buttons, which pushes them to the row's
            // end.
            Box(Modifier.weight(1f)) { PaneHeading(st.pane) }
            if (trip != null) {
                // remember(engine) keeps the same click lambda across recompositions, so the
                // button is not recomposed for a new lambda; a new one is made only when the
                // engine changes.
                HelpButton(remember(engine) { { engine.openHelpAsync() } })
                Spacer(Modifier.width(8.dp))
            }
            if (trip != null) {
                EditTripButton(remember(engine) { { engine.openEditTripAsync() } })
            }
        }
    }
}

/** The scrolling content of the trip canvas: its rhythm column, then a bottom gap. */
@Composable
private fun ColumnScope.TripCanvasBody(
    st: AppState,
    engine: RentafenEngine,
    trip: TripView?,
    platform: RentafenPlatform,
    paneTopPx: MutableState<Float>,
) {
    RhythmColumn(Modifier.fillMaxWidth()) {
        TripCanvasRhythm(st, engine, trip, platform, paneTopPx)
    }
    Spacer(Modifier.height(24.dp))
}

/** Accessibility label of the route band's status control. */
private fun SemanticsPropertyReceiver.flightStatusSemantics() {
    contentDescription = "Flight status"
}

/** Fades the trip photo by its animated alpha. */
private fun GraphicsLayerScope.tripPhotoAlpha(alphaState: State<Float>) {
    // The state is read inside the layer block rather than in the composable, so an alpha change
    // reruns only this block and not the composition.
    val alpha by alphaState
    this.alpha = alpha
}
