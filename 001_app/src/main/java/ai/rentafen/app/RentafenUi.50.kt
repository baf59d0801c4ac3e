/*
 * Draws one row of a trip switcher from AppState and sends taps to RentafenEngine. A TITLE row
 * shows one trip label and returns. Every other kind builds a horizontally scrolling row: PILLS
 * adds a sorted, animated pill per trip that selects that trip, and newTrip adds a trailing pill
 * that starts a new trip. The caller owns the ScrollState, which is shared by the fade and the
 * scroll modifiers.
 */
package ai.rentafen.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.scrollFadeEnd

/**
 * Both probeTag and scroll come from the caller, so scroll position survives recomposition, and
 * probeTag prefixes the row's and each photo's test tags.
 */
@Composable
private fun tripRowContent(probeTag: String, scroll: ScrollState, st: AppState, t: VType,
                            newTrip: Boolean, engine: RentafenEngine, k: TripRowKind) {
    // If there is no home trip and trips is empty, the Box stays empty but still takes TRIP_ROW of
    // height.
    if (k == TripRowKind.TITLE) {
        // Title row: the label of the home trip (or the first trip) on a single line.
        Box(
            modifier = probe(Modifier.fillMaxWidth().heightIn(min = TRIP_ROW), "trip-row-title"),
            contentAlignment = Alignment.CenterStart,
        ) {
            (st.homeTrip ?: st.trips.firstOrNull())?.let { tr ->
                BasicText(tripPillLabel(tr, st.journeys[tr.id]), style = t.sans(13.sp, V.t2),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        return
    }
    // Horizontally scrolling pill row, faded at its trailing edge.
    Row(modifier = probe(Modifier.fillMaxWidth().heightIn(min = TRIP_ROW), probeTag + "-trips")
        .scrollFadeEnd(scroll)
        .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (k == TripRowKind.PILLS) {
            // The list is re-sorted on every recomposition. Because sortedWith is stable, trips
            // the comparator ranks equal keep their order from st.trips.
            val sorted = (st.trips).sortedWith(TripOrder.Comparator(st))
            sorted.forEach { tr ->
                val on = tr.id == st.homeTrip?.id
                // Journeys are looked up by trip id, so a trip with no entry passes null to
                // tripPillLabel.
                val label = tripPillLabel(tr, st.journeys[tr.id])
                // Fill, ring colour, ring width and photo scrim all animate between
                // the selected and unselected states.
                val pill = RoundedCornerShape(22.dp)
                // All four animations use motionTween(240, V.ease) and stay in step. For example,
                // on selection the scrim goes from 0.66 to 0.5 over the same 240 ms as the fill.
                val pillBg = animateColorAsState(
                    if (on) V.s2 else V.s1,
                    motionTween(240, V.ease), label = "trip-pill")
                // Voice ring on the selected pill, 1dp line ring otherwise.
                val ring = animateColorAsState(if (on) V.voice else V.line,
                    motionTween(240, V.ease), label = "trip-pill-ring")
                val ringW = animateDpAsState(if (on) 1.5.dp else 1.dp,
                    motionTween(240, V.ease), label = "trip-pill-ring-w")
                // The selected pill shows its photo under a lighter ink scrim.
                val scrimA = animateFloatAsState(if (on) 0.5f else 0.66f,
                    motionTween(240, V.ease), label = "trip-pill-scrim")
                // Clip comes before background so the fill follows the 22dp corners. The click
                // only asks the engine to select the trip, so the pill shows as selected once
                // st.homeTrip carries this id.
                Box(modifier = Modifier.heightIn(min = 44.dp)
                    .clip(pill)
                    .background(pillBg.value)
                    .testTag("rentafen-trip-" + tagSlug(tr.place ?: tr.id))
                    .clickable { engine.selectTrip(tr.id) }
                    .semantics { tripSemantics(tr, this) },
                    contentAlignment = Alignment.TopStart) {
                    // If probeTag is "home-trip-switcher", the photo tag becomes
                    // "home-trip-pill-photo-" plus the slug. A tag without that suffix is kept
                    // whole. The slug falls back to the id when place is null.
                    TripPhoto(tr, st, probeTag.removeSuffix("trip-switcher") + "trip-pill-photo-" + tagSlug(tr.place ?: tr.id),
                        SolidColor(
                            V.ink.copy(alpha = scrimA.value)))
                    // Animated ring stroke drawn over the photo.
                    Box(modifier = Modifier.matchParentSize()
                        .border(ringW.value, ring.value, pill))
                    // The label is drawn last in the Box, so it sits above both the photo and the
                    // ring.
                    BasicText(label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        style = t.sans(13.sp, V.t1), maxLines = 1)
                    val mark = st.optionsNew[tr.id]
                    // The new-options dot appears only on unselected pills, so selecting a trip
                    // hides it even when optionsNew still has an entry.
                    if (!on && mark != null) {
                        Box(modifier = Modifier.align(Alignment.TopEnd)
                            .padding(end = 7.dp, top = 5.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(V.voice)
                            .testTag("rentafen-trip-new-" + tagSlug(tr.place ?: tr.id))
                            .semantics { tripNewMarkSemantics(mark, st, tr, this) })
                    }
                }
            }
        }
        // The new-trip pill is inside the scrolling Row after the pills, so it scrolls with them.
        // It appears for any non-TITLE kind when newTrip is true.
        if (newTrip) NewTripPill { engine.startNewTrip() }
    }
}
