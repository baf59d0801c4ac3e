/*
 * Lays out a route band as a column: one row with the origin code, a painted line and the
 * destination code, then one line of metadata that routeBandMeta builds from the trip and the app
 * state. The Canvas takes whatever width the two codes leave, so the codes keep their natural size
 * and the line stretches between them.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Route band: origin and destination codes with a line between them, and the
// trip metadata below.
@Composable
private fun RouteBandText(trip: TripView, st: AppState) {
    val t = LocalVType.current
    // heightIn keeps the band at least ROUTE_BAND_HEIGHT tall even when its content is shorter,
    // and Arrangement.Center centres the content in that space.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROUTE_BAND_HEIGHT)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BandCode(trip.origin, trip.originName)
            // weight(1f) hands the canvas all the row width left after both codes, and the 12dp
            // padding keeps the line off them.
            Canvas(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .padding(horizontal = 12.dp),
            ) {
                // Lines sit 8dp below the canvas top, not at the centre of its 36dp height; at
                // density 2, y is 16px.
                val y = 8f * density
                val handoff = 0.5f
                // Quiet rail behind the whole geometry, then the progress sweep up to the handoff point.
                drawLine(MapCanvas.GEOMETRY_LINE, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.2f * density)
                // A 3dp-long, 4dp-thick mark ends at the handoff point; at density 2 and width
                // 300px it spans 144px to 150px.
                drawLine(
                    V.T1.copy(alpha = 0.20f), Offset(size.width * handoff - 3f * density, y),
                    Offset(size.width * handoff, y), strokeWidth = 4f * density,
                )
                // Drawn last, so it covers the rail and the centre of the wider mark from the
                // start up to the handoff point.
                drawLine(
                    V.SOLC_TURQ.copy(alpha = 0.7f), Offset(0f, y),
                    Offset(size.width * handoff, y), strokeWidth = 2f * density,
                )
            }
            BandCode(trip.destination, trip.destinationName)
        }
        Spacer(Modifier.height(4.dp))
        val band = routeBandMeta(trip, st)
        // The metadata may take a second line once the font scale exceeds 1.3.
        BasicText(
            band,
            probe(Modifier.fillMaxWidth(), "route-band-meta"),
            t.sans(12.5.sp, V.T1, lineHeight = 1.3f),
            maxLines = if (LocalDensity.current.fontScale > 1.3f) 2 else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
