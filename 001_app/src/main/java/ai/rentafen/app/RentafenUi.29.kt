package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.motionTween

/* ═══════════════════════ top arc line ═══════════════════════ */

/** Paints the hairline across the top arc, using the corner radius [r]. */
private fun Modifier.drawTopArcLine(r: Dp): Modifier = drawWithContent {
    // Content is drawn first so the hairline paints on top of it, not underneath.
    drawContent()
    drawTopArcLineContent(r, this)
}

/* ═══════════════════════ band edge fades ═══════════════════════ */

val DOCK_FADE: Dp = 24.dp

/** Fade content out over the top [height] edge. */
fun Modifier.fadeTopEdge(height: Dp = 16.dp): Modifier = graphicsLayer { fadeTopEdgeLayer(this) }.drawWithContent {
    fadeTopEdgeDraw(height, this)
}

/** Fade content out over the bottom [height] edge. Usage:
 *  `Modifier.fadeBottomEdge()`. */
fun Modifier.fadeBottomEdge(height: Dp = DOCK_FADE): Modifier = graphicsLayer { fadeBottomEdgeLayer(this) }.drawWithContent {
    fadeBottomEdgeDraw(height, this)
}

/* ═══════════════════════ border lines ═══════════════════════ */

private fun Modifier.drawTopLine(): Modifier = drawBehindLine(top = true)

/** Draw the bottom border line of the card body. */
fun Modifier.drawBottomLine(): Modifier = drawBehindLine(top = false)

/** Draw the top or bottom border line of the card body behind its content. */
fun Modifier.drawBehindLine(top: Boolean): Modifier = drawBehind { drawBehindLineContent(top, this) }

/* ═══════════════════════ helpers ═══════════════════════ */

/** Linear colour blend ([f] clamped to 0..1). */
fun lerpColor(a: Color, b: Color, f: Float): Color = lerp(a, b, f.coerceIn(0f, 1f))

/** Human stage label. */
private fun demoLabel(stage: String): String = when (stage) {
    "enquiry" -> "ENQUIRY"
    "options" -> "OPTIONS"
    "booked" -> "BOOKED"
    "landed" -> "LANDED"
    "day_of_travel" -> "DAY OF TRAVEL"
    else -> "STAGE"
}

/** Trip switcher — a full row showing the pills when more than one trip
 *  exists, else the new-trip input when [newTrip] is set, else the single
 *  trip's title. [probeTag] tags the row for layout probing. */
@Composable
fun TripSwitcher(engine: RentafenEngine, st: AppState, newTrip: Boolean = true, probeTag: String? = "trip-switcher") {
    val t = LocalVType.current
    // Remembered outside the Crossfade, so every branch gets the same scroll state and the
    // position outlives a branch flip.
    val scroll = rememberScrollState()
    // Only a change of kind triggers the crossfade. For example, going from 2 to 3 trips stays
    // PILLS, and 1 trip with newTrip false gives TITLE. Zero trips is handled like one.
    val kind = tripRowKind(st.trips.size, newTrip)
    Row(
        Modifier.fillMaxWidth().heightIn(min = TRIP_ROW).probe(probeTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crossfade when the row's branch flips.
        Crossfade(
            targetState = kind,
            modifier = Modifier.weight(1f),
            animationSpec = motionTween(240),
            label = "trip-row",
        ) { k ->
            tripRowContent(probeTag, scroll, st, t, newTrip, engine, k)
        }
    }
}

/* ════════════════════════════════════════════════════════════════════════════
   Trip row content — pills / new-trip / title
   ════════════════════════════════════════════════════════════════════════════ */

/** Which of the three row branches to show: pills when more than one trip
 *  exists, else the new-trip row (when shown), else the single trip's title. */
fun tripRowKind(trips: Int, newTrip: Boolean): TripRowKind =
    if (trips > 1) TripRowKind.PILLS else if (newTrip) TripRowKind.NEW_TRIP_ONLY else TripRowKind.TITLE

/** Route a card tap for [key] and [card] to the engine in [scope]. */
private fun onCardTap(scope: CoroutineScope, engine: RentafenEngine, key: String, card: JsonObject) {
    // Launched rather than awaited, so the tap handler returns at once. The work is a child of
    // scope and is cancelled with it.
    scope.launch { callTapCoroutine(engine, key, card) }
}

/** Open an external link [url] through the platform. */
private fun onOpenLink(scope: CoroutineScope, platform: RentafenPlatform, engine: RentafenEngine, url: String) {
    scope.launch { openLinkCoroutine(platform, engine, url) }
}

// ── RentafenApp content: link opener, card-tap provider and the app body ────

@Composable
private fun providedContent(engine: RentafenEngine, platform: RentafenPlatform) { RentafenAppBody(engine, platform) }

@Composable
private fun providedCallTapContent(callTap: (String, JsonObject) -> Unit, engine: RentafenEngine, platform: RentafenPlatform) {
    // Descendants read callTap through LocalCallCardTap rather than taking it as a parameter.
    CompositionLocalProvider(LocalCallCardTap provides callTap) { providedContent(engine, platform) }
}

@Composable
private fun scopedContent(scope: CoroutineScope, platform: RentafenPlatform, engine: RentafenEngine, callTap: (String, JsonObject) -> Unit) {
    // Keyed on scope, platform and engine so the lambda keeps one identity across recompositions,
    // and the open-link provider only sees a new value when one of those changes.
    val onLink = remember(scope, platform, engine) { { url: String -> onOpenLink(scope, platform, engine, url) } }
    // Nesting order: the link opener is outermost, then the card-tap provider, then the body, so
    // the body can read both locals.
    ProvideOpenLink(onLink) { providedCallTapContent(callTap, engine, platform) }
}
