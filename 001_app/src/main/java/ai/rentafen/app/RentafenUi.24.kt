/*
 * Builds a trip's hero card as one Compose column: a photo box, a row of three facts, a divider
 * and a status line. The photo box decodes the trip's image bytes from st.heroImages, fades the
 * image in, and lays a dark gradient, a status badge and the origin and destination code blocks
 * over it. The compact flag shortens the code row and switches every probe tag to its compact
 * form. When onStatus is given, the status line becomes a clickable button.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.decodeToImageBitmap

// The hero card of a trip: photo with route codes, key facts and the current status.
@Composable
private fun TripHero(trip: TripView, st: AppState, today: Day, compact: Boolean, onStatus: (() -> Unit)? = null) {
    val t = LocalVType.current
    // d is nullable; when it is null the Departs fact falls back as described below.
    val d = Day.parse(trip.departureDate)
    Column(
        Modifier.fillMaxWidth().probe(if (compact) "hero-compact" else "hero")
            .clip(RoundedCornerShape(V.rCard)).background(V.s1)
            .border(1.dp, V.line, RoundedCornerShape(V.rCard))
    ) {
        // A 1.6 ratio means a 360dp-wide card gets a photo box 225dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).probe(if (compact) "hero-photo-compact" else "hero-photo")) {
            val heroBytes = st.heroImages[trip.id]
            // Decode the bytes once per array; a failed decode shows no photo.
            val heroBitmap = remember(heroBytes) {
                // Null bytes and any exception from decoding both give null, so no Image is
                // composed.
                heroBytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
            }
            // The photo fades in once it is decoded.
            val heroAlpha by animateFloatAsState(if (heroBitmap != null) 1f else 0f, tween(300))
            if (heroBitmap != null) {
                // The alt text depends on whether the fallback photo is shown.
                val photoDesc = trip.heroPhotoDescription(trip.id in st.heroFallbackShown)
                Image(
                    bitmap = heroBitmap,
                    contentDescription = photoDesc,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer { alpha = heroAlpha }
                        .probe((if (trip.heroPhotoSource == "destination") "hero-destination-photo" else "hero-aircraft-photo") + (if (compact) "-compact" else "")),
                    contentScale = ContentScale.Crop,
                )
            }
            // Bottom-up scrim so the badge + codes read over the photo.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.35f to Color.Transparent, 1f to V.ink.copy(alpha = 0.92f))
            ))
            // Declared after the photo and scrim, so the badge and codes draw on top of both.
            Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                BasicText(heroBadge(st.journeys[trip.id], trip.status), style = t.eyebrow(V.t1), modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(V.chip).padding(horizontal = 8.dp, vertical = 5.dp))
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    CodeBlock(trip.origin, trip.originName, Modifier.weight(1f), compact)
                    // A fixed 56dp gap between the two code blocks, with a 1dp line drawn through
                    // its vertical middle.
                    Canvas(Modifier.width(56.dp).height(if (compact) 34.dp else 42.dp)) {
                        drawLine(V.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), strokeWidth = 1.dp.toPx())
                    }
                    CodeBlock(trip.destination, trip.destinationName,
                        Modifier.weight(1f), compact, end = true)
                }
            }
        }
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The date and the clock are joined with " · ". The clock is added only when
            // departureTimeKnown is true, and a null timeline counts as unknown. If both parts are
            // missing, "To be set" is shown.
            val whenStr = listOfNotNull(d?.short, if (st.timeline?.departureTimeKnown == true) st.timeline.departure.clockOf() else null).joinToString(" · ").ifEmpty { "To be set" }
            Fact("Departs", whenStr, Modifier.weight(1.3f))
            // "Returns" needs both a non-one_way type and a return date. The value tries the
            // parsed return date first, then the type with underscores turned into spaces and a
            // capital first letter ("round_trip" becomes "Round trip"), then "One way".
            Fact(if (trip.tripType != "one_way" && trip.returnDate != null) "Returns" else "Trip",
                Day.parse(trip.returnDate)?.short ?: trip.tripType?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "One way", Modifier.weight(1f))
            // The weights 1.3, 1 and 0.9 split the row width among the three facts.
            Fact("Passengers", if (trip.passengers != null) trip.passengers.toString() else "—", Modifier.weight(0.9f))
        }
        // A 1dp divider inset by 14dp on each side, which matches the fact row's padding.
        Box(Modifier.padding(horizontal = 14.dp).fillMaxWidth().height(1.dp).background(V.line))
        // "Status now" names whose turn it is, but only before the trip is booked.
        val stageTurn = st.journeys[trip.id]
            ?.takeIf { beforeBooking(it) }
            ?.let { journey -> whoseTurn(journey, opPayStateFor(st, trip.id)) }
        val stageLine = stageTurn?.text
        // With no turn (no journey, or already booked), the line is treated as the client's own.
        val stageMine = stageTurn?.clients ?: true
        val layoutMod = Modifier.probe(if (compact) "status-now-compact" else "status-now")
        // Click handling and the button role are attached together, and only when a callback
        // exists.
        val tappable = if (onStatus != null) Modifier.clickable(onClick = onStatus).semantics {
            role = Role.Button
        } else Modifier
        // The probe tag is applied before the optional click modifier.
        StatusNow(st.timeline, stageLine, stageMine, layoutMod.then(tappable))
    }
}
