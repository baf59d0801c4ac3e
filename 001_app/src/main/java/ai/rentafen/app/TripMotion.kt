package ai.rentafen.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.time.TimeSource
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

// Trip-switch motion: the inside of a view as a trip change lands. Vertical only.
//   OUT  quick opacity fade, no delay   (old trip leaves)
//   SWAP the leaving copy is not interactive
//   IN   delayed opacity + small rise    (new trip fills in, staggered)
// Under reduce-motion the rise is suppressed.

const val TRIP_OUT_MS = 240
const val TRIP_IN_MS = 420
const val TRIP_IN_DELAY = 180
const val TRIP_STAGGER_MS = 60

/** Null outside a TripSwitch content — consumers then render fully visible. */
internal val LocalTripBeat: ProvidableCompositionLocal<TripBeat?> = staticCompositionLocalOf { null }

/**
 * Taken once on first use, so monoMs() values only compare with each other and are not wall-clock
 * times.
 */
private val MONO = TimeSource.Monotonic.markNow()

/** Monotonic milliseconds, used to time arrivals against their beat. */
fun monoMs(): Long = MONO.elapsedNow().inWholeMilliseconds

/**
 * [AnimatedContent] keyed on a trip id.
 *
 * The outgoing content is rendered with the [state] last seen for its id, so a
 * leaving copy does not read the state of the incoming trip.
 */
@Composable
fun <T> TripSwitch(
    tripId: String?,
    state: T,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // Last state seen for each trip id, so a leaving copy keeps rendering its own trip's state
    // rather than the incoming one.
    val held = remember { HashMap<String?, T>() }
    held[tripId] = state
    val first = remember { FirstTrip(tripId) }
    // Becomes true once the id differs from the first one; this code never sets it back.
    if (tripId != first.id) first.switched = true
    val fadeOut = motionTween<Float>(TRIP_OUT_MS, V.ease)
    val fadeIn = motionTween<Float>(TRIP_IN_MS, V.ease, TRIP_IN_DELAY)
    // Remembered so the transition lambda stays the same across recompositions unless a tween
    // changes; `using null` means no size transform is animated.
    val spec: AnimatedContentTransitionScope<String?>.() -> ContentTransform =
        remember(fadeIn, fadeOut) {
            { fadeIn(fadeIn) togetherWith fadeOut(fadeOut) using null }
        }
    AnimatedContent(
        targetState = tripId,
        modifier = modifier,
        transitionSpec = spec,
        contentAlignment = Alignment.TopStart,
        label = "trip-switch",
    ) { id ->
        val leaving = id != tripId
        // `switched` is read when the beat is created, so it stays fixed for that id.
        val beat = remember(id) { TripBeat(id, first.switched) }
        // While an exit runs, both copies are shown — incoming on top (zIndex). The
        // leaving one has its semantics cleared and consumes every pointer event in the
        // Initial pass, before its children see it.
        Box(
            modifier = Modifier
                .zIndex(if (leaving) 0f else 1f)
                .then(if (leaving) Modifier
                    .clearAndSetSemantics { }
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // This loop never returns; it stops only when this copy leaves
                                // composition and its pointerInput is cancelled.
                                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                            }
                        }
                    }
                else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalTripBeat provides beat) {
                // Falls back to the current state if no entry is held for this id.
                content(if (leaving) held[id] ?: state else state)
            }
        }
    }
}

/** Entrance motion for one row inside [TripSwitch] content: fades and rises in after the
 *  trip's IN delay, staggered by [order]. Shown at once outside a switch, on the first
 *  trip, and under reduce-motion. */
fun Modifier.tripEnter(order: Int): Modifier = composed {
    val beat = LocalTripBeat.current
    val reduced = reduceMotion()
    // Re-seeded when the beat changes.
    val p = remember(beat) { Animatable(if (beat?.switched == true && !reduced) 0f else 1f) }
    val spec = motionTween<Float>(TRIP_IN_MS, V.ease)
    LaunchedEffect(beat) {
        if (p.value < 1f) {
            // For example, order 2 waits 180 + 2 * 60 = 300 ms, then fades in over 420 ms.
            delay((TRIP_IN_DELAY + order * TRIP_STAGGER_MS).toLong())
            p.animateTo(1f, spec)
        }
    }
    graphicsLayer {
        val t = 1f - p.value
        alpha = p.value
        // As p goes from 0 to 1, the offset shrinks from 8dp to 0, so the row rises into place.
        translationY = t * 8.dp.toPx()
    }
}

const val ARRIVAL_MS = 420
const val ARRIVAL_RISE_DP = 8
const val ARRIVAL_STAGGER_MS = 45
/** An element first composed at least this many ms after its trip's beat arrives on its
 *  own and animates; earlier ones land with the trip's switch. */
const val ARRIVAL_LATE_MS = 80L

/**
 * Entrance for a permanent element that animates on arrival and then **sits**.
 *
 * Pass a key that is stable while the element is "the same thing" and changes only when
 * it is replaced.
 *
 * The element animates when its key changes after its first composition, when it is first
 * composed late after its trip's beat, or when [enter] is set — never under reduce-motion.
 * The start is staggered by [order].
 */
fun Modifier.arrival(key: Any?, order: Int = 0, enter: Boolean = false): Modifier = composed {
    val beat = LocalTripBeat.current
    val reduced = reduceMotion()
    val seen = remember { Seen() }
    val p = remember(key) {
        // Late means at least 80 ms have passed since beat.at, checked only on the first
        // composition.
        val late = seen.first && beat != null && monoMs() - beat.at >= ARRIVAL_LATE_MS
        val animate = !reduced && (!seen.first || late || enter)
        // Cleared here so that later key changes count as a replacement and always animate, unless
        // reduce-motion is on.
        seen.first = false
        Animatable(if (animate) 0f else 1f)
    }
    val spec = motionTween<Float>(ARRIVAL_MS, V.ease)
    LaunchedEffect(key) {
        if (p.value < 1f) {
            // There is no base delay here. For example, order 3 waits 3 * 45 = 135 ms.
            if (order > 0) delay((order * ARRIVAL_STAGGER_MS).toLong())
            p.animateTo(1f, spec)
        }
    }
    graphicsLayer {
        val t = 1f - p.value
        alpha = p.value
        translationY = t * ARRIVAL_RISE_DP.dp.toPx()
    }
}
