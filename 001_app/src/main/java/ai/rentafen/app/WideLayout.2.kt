/*
 * Renders the wide-screen trips rail: a full-height column with a header, filter pills and a
 * scrolling trip list, where the active trip expands to show its options inline. TripsRail reads
 * trips, journeys, filter and selection from AppState and sends every tap back through
 * RentafenEngine calls, so the rail keeps no selection state of its own. Only the active row
 * composes RailOptions, which passes each option to RailOptionRow with its pick mark and paused
 * flag. The dp constants fix the heights of the header, filter bar, trip rows and option rows.
 */
package ai.rentafen.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.motionTween

/**
 * Wide layout: a persistent full-height Trips rail whose active row expands into that trip's
 * options inline.
 */

/** Wide-rail heights, in dp. */
const val RAIL_HEADER = 64
/**
 * Fixed height of each trip row in TripsRail; both text lines and the 5dp spacer between them must
 * fit inside it.
 */
const val RAIL_TRIP_ROW = 68
const val RAIL_LIVE_LINE = 36
/**
 * Height is set before the 4dp top padding, so the visible option card, whose background is drawn
 * after that padding, is 60dp tall.
 */
const val RAIL_OPTION_ROW = 64
/**
 * Height of an option's second line, which holds the badge or tag, the category and seats text,
 * and the price.
 */
const val RAIL_OPTION_LINE2 = 18
const val RAIL_FILTER = 44

/**
 * Live wait line for the rail while operators are still being asked, or null when there is
 * nothing to wait for.
 */
fun railLiveLine(j: JourneyView?): String? = when {
    // Stage strings are matched exactly; any other stage or a null journey yields null, and
    // RailOptions then draws no wait line.
    j?.stage == "searching" -> "Asking operators · options appear here as they arrive"
    j?.stage == "options" -> "Still asking operators · new options appear here as they arrive"
    else -> null
}

/**
 * Insets are padded only at the top and after the background, so the ink colour also fills the
 * area behind the top system bar.
 */
@Composable
fun TripsRail(engine: RentafenEngine, st: AppState, modifier: Modifier) {
    val t = LocalVType.current
    Column(
        modifier
            .fillMaxHeight()
            .background(V.ink)
            .probe("wide-rail")
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
    ) {
        // Header: YOUR TRIPS and the New-trip pill.
        Row(
            Modifier.fillMaxWidth().height(RAIL_HEADER.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText("YOUR TRIPS", Modifier.a11yHeading().weight(1f), style = t.eyebrow(V.t3))
            // New trip first switches to the Trips tab and then starts the new trip, so the draft
            // opens from whichever tab was showing.
            Pill("New trip", selected = false) { engine.selectTab(Tab.TRIPS); engine.startNewTrip() }
        }
        Box(Modifier.fillMaxWidth().height(Strokes.hairline).background(V.line))
        RailFilter(engine, st)

        // Scrollable list of trips.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            // shown is the filtered list from the engine; st.trips is the unfiltered list, which
            // is how an empty filter result is told apart from having no trips.
            val shown = engine.tripsShown(st)
            if (shown.isEmpty()) {
                // If trips exist but the filter hides them all, the filter's own empty line shows;
                // with no trips, noTrip picks "Nothing booked yet"; otherwise an empty string is
                // drawn, so the probe-tagged text is still composed.
                BasicText(
                    if (st.trips.isNotEmpty()) st.tripFilter.emptyLine else if (st.noTrip) "Nothing booked yet" else "",
                    Modifier.padding(8.dp).probe("rail-filter-empty"),
                    style = t.sans(13.sp, V.t3),
                )
            }
            shown.forEach { tr ->
                // The active row expands its options inline.
                val on = tr.id == st.homeTrip?.id && !st.newTrip
                val j = st.journeys[tr.id]
                val railBg by animateColorAsState(
                    when { on -> V.s2; else -> V.ink },
                    motionTween(240, V.ease), label = "rail-trip",
                )
                // place falls back to the trip id only for the test tag; the visible title falls
                // back to "Your trip" instead.
                val place = tr.place ?: tr.id
                // On a tap, backToTrip runs before selectTrip whenever a new-trip draft is open,
                // so the draft is left before the tapped trip is selected; st is the value
                // captured at this composition.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(RAIL_TRIP_ROW.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(railBg)
                        .testTag("rentafen-rail-trip-" + tagSlug(place))
                        .clickable { engine.selectTab(Tab.TRIPS); if (st.newTrip) engine.backToTrip(); engine.selectTrip(tr.id) }
                        .semantics { contentDescription = "Trip ${tr.place}" }
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        BasicText(
                            tr.place ?: "Your trip", Modifier.weight(1f),
                            style = t.sans(15.sp, V.t1, FontWeight.SemiBold, 1.25f),
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        // Departure day relative to today.
                        val day = Day.parse(tr.departureDate)
                        // When Day.parse yields null, the right-hand day label is blank; otherwise
                        // the date is shown relative to engine.today().
                        BasicText(
                            day?.let { relativeDay(it, engine.today()) } ?: "",
                            style = t.sans(12.sp, V.t3, lineHeight = 1.25f),
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Dot only when options are ready to see.
                        val ready = (j?.optionsCount ?: 0) > 0 && j?.stage == "options"
                        if (ready) {
                            Box(Modifier.size(7.dp).clip(CircleShape).background(V.voice))
                            Spacer(Modifier.width(6.dp))
                        }
                        // The label prefers the journey's label, then the trip status, then an
                        // empty string.
                        BasicText(
                            j?.label ?: tr.status ?: "",
                            style = t.sans(12.sp, if (ready) V.t2 else V.t3, lineHeight = 1.25f),
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
                // The active row's options, expanding below it.
                Column(Modifier.fillMaxWidth().animateContentSize(motionTween(700, V.ease))) {
                    // The animated wrapper is composed for every row, but its inner content exists
                    // only while the row is active, so expanding and collapsing animate its height
                    // over 700ms.
                    if (on) Column(Modifier.fillMaxWidth().arrival(tr.id, enabled = true)) { RailOptions(engine, st, j) }
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** The active trip's options nested in its rail row (WIDE ONLY). */
@Composable
private fun RailOptions(engine: RentafenEngine, st: AppState, j: JourneyView?) {
    val t = LocalVType.current
    // Options come from st.homeOptions, not from j, and are used only once ready; this works
    // because RailOptions is composed only for the row that matches homeTrip.
    val opts = st.homeOptions?.takeIf { it.ready }
    // Live wait line while operators are being asked.
    railLiveLine(j)?.let { liveLine ->
        Row(
            Modifier.fillMaxWidth().height(RAIL_LIVE_LINE.dp).padding(horizontal = 12.dp).probe("rail-live"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(V.voice))
            Spacer(Modifier.width(8.dp))
            BasicText(liveLine, style = t.sans(12.sp, V.t2, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
    // The wait line can appear on its own, for example while searching and before any options are
    // ready.
    if (opts == null) return
    Column(Modifier.fillMaxWidth().probe("rail-options").arrival(opts.tripId, enabled = true)) {
        opts.options.forEach { o ->
            RailOptionRow(engine, st, o, pickMark(o.id, st.requestedId, opts.pick?.id), optionPaused(o.id, st.requestedId))
        }
    }
}

@Composable
private fun RailOptionRow(engine: RentafenEngine, st: AppState, o: TripOption, mark: PickMark?, paused: Boolean) {
    val t = LocalVType.current
    // The option whose detail view is open gets the raised V.s2 background.
    val on = st.optionDetail == o.id
    // Paused options are dimmed.
    val dim by animateFloatAsState(
        if (paused) 0.45f else 1f, motionTween(240), label = "rail-dim",
    )
    // Whether the option name overflowed; reported through its probe tag.
    var clipped by remember(o.id, o.label) { mutableStateOf(false) }
    // The alpha layer is applied before clip and background, so the whole card, background
    // included, fades to 0.45 when paused.
    Column(
        Modifier
            .fillMaxWidth()
            .height(RAIL_OPTION_ROW.dp)
            .padding(top = 4.dp)
            .graphicsLayer { alpha = dim }
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) V.s2 else V.ink)
            .testTag("rentafen-rail-option-" + o.id)
            .clickable { engine.openOptionDetail(o.id) }
            .semantics {
                // For example, an option with no price text and justIn set is read as its label,
                // then "price to follow", then "just in".
                contentDescription = o.label + ", " + (o.priceText ?: "price to follow") +
                    (if (o.justIn) ", just in" else "")
            }
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // onTextLayout stores hasVisualOverflow, and the probe tag switches to the clipped form on
        // the next recomposition; clipped is remembered per id and label, so a new label starts
        // from false until its own layout reports.
        BasicText(
            o.label,
            Modifier.fillMaxWidth().probe(if (clipped) "rail-name-clipped-" + o.id else "rail-name-" + o.id),
            style = t.sans(14.sp, V.t1, FontWeight.SemiBold, 1.25f),
            onTextLayout = { clipped = it.hasVisualOverflow },
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Spacer(Modifier.height(5.dp))
        Row(
            Modifier.height(RAIL_OPTION_LINE2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pick badge outranks the just-in tag; paused options show neither tag.
            if (mark != null) { StatusBadge(if (mark == PickMark.YOURS) "YOUR PICK" else "PICK", mark, true); Spacer(Modifier.width(6.dp)) }
            else if (o.justIn && !paused) { JustInTag(); Spacer(Modifier.width(6.dp)) }
            // Category and seats are joined only when present; for example, category "Van" with 8
            // seats gives "Van · 8 seats", and both null gives an empty line.
            BasicText(
                listOfNotNull(o.categoryText, o.seats?.let { "$it seats" }).joinToString(" · "),
                Modifier.weight(1f),
                style = t.sans(11.sp, V.t3, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // A missing price shows a dash so the price column keeps its place.
            BasicText(
                o.priceText ?: "—", Modifier.probe("rail-price-" + o.id),
                style = t.sans(13.sp, V.t1, FontWeight.SemiBold, 1.2f),
                maxLines = 1,
            )
        }
    }
}

/** The "just in" badge shown on newly arrived options. */
@Composable
fun JustInTag() {
    // Passes no pick mark, so the badge is the plain tag form.
    StatusBadge("JUST IN", null, true, Modifier.testTag("rentafen-just-in"))
}

/**
 * The bar always takes its 44dp height, even when no pills are drawn, and announces the current
 * filter label as its state.
 */
@Composable
private fun RailFilter(engine: RentafenEngine, st: AppState) {
    // Filter pills, shown once any trip exists; the active filter is announced as state.
    Row(
        Modifier
            .fillMaxWidth()
            .height(RAIL_FILTER.dp)
            .padding(horizontal = 14.dp)
            .probe("rail-filter")
            .semantics { stateDescription = st.tripFilter.label },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One pill per TripFilter entry, with the current filter selected; setTripFilter changes
        // st.tripFilter, which also sets the list's empty line.
        if (st.trips.isNotEmpty()) TripFilter.entries.forEach { f ->
            Pill(f.label, selected = f == st.tripFilter, horizontalPadding = 12.dp) { engine.setTripFilter(f) }
        }
    }
}
