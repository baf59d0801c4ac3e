package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import net.seq1.kit.ui.reduceMotion

const val SPLASH_GLIDE_MS = 600
const val SPLASH_BEACON_MS = 1000
/**
 * The move starts at 1600 ms into the timeline, measured after the lead-in.
 */
const val SPLASH_MOVE_AT = SPLASH_GLIDE_MS + SPLASH_BEACON_MS
const val SPLASH_MOVE_MS = 500
/**
 * This is 2100 ms. The content's fade, which starts at MOVE_AT + 150 and lasts 350 ms, ends
 * exactly here.
 */
const val SPLASH_TOTAL_MS = SPLASH_MOVE_AT + SPLASH_MOVE_MS
const val SPLASH_LEAD_MS = 180
private const val SPLASH_WORD_OUT_MS = 150
val SPLASH_RISE = 14.dp
// Mark size at rest.
private val SPLASH_MARK = 104.dp

/** Progress of [v] through the segment starting at [from] and lasting [ms], clamped to 0..1. */
fun seg(v: Float, from: Int, ms: Int): Float = ((v - from) / ms).coerceIn(0f, 1f)

/**
 * First-login splash: the mark glides in, plays its beacon trace once, then
 * moves onto the mark slot handed to [content] while the content fades and
 * rises in underneath. A tap or the end of the timeline calls [onDone].
 */
@Composable
fun FirstLoginSplash(splash: Boolean, onDone: () -> Unit, content: @Composable (Modifier) -> Unit) {
    val reduced = reduceMotion()
    // Whole timeline length, including the lead-in.
    val total = (SPLASH_TOTAL_MS + SPLASH_LEAD_MS).toFloat()
    // When not splashing, both start at the end, so the splash never shows and the content is
    // fully visible.
    val t = remember { Animatable(if (splash) 0f else total) }
    val skip = remember { Animatable(if (splash) 0f else 1f) }
    LaunchedEffect(splash) {
        if (!splash) {
            // If splash turns off mid-run, fade the overlay out over 240 ms, then jump to the end
            // so showing becomes false.
            if (t.value < total) {
                skip.animateTo(1f, tween(240, easing = V.ease))
                t.snapTo(total)
            }
            return@LaunchedEffect
        }
        skip.snapTo(0f)
        // A finished timeline restarts from zero. A partial one resumes from where it stopped.
        if (t.value >= total) t.snapTo(0f)
        // The duration is the time remaining, at least 1 ms. For example, resuming at 1000 of 2280
        // takes 1280 ms.
        t.animateTo(total, tween((total - t.value).toInt().coerceAtLeast(1), easing = LinearEasing))
        // This is reached only if the animation completes. A change of splash cancels the effect,
        // so onDone is not called here.
        onDone()
    }

    // The first 180 ms are a lead-in where v is negative and every phase stays at its start.
    val v = t.value - SPLASH_LEAD_MS
    val sk = skip.value
    val showing = t.value < total && sk < 1f
    // Phase 1: the mark glides in.
    val glide = if (reduced) 1f else V.scanEase.transform(seg(v, 0, SPLASH_GLIDE_MS))
    // Phase 3: the mark moves onto the content's mark slot.
    val move = if (reduced) 0f else V.ease.transform(seg(v, SPLASH_MOVE_AT, SPLASH_MOVE_MS))
    // The content fades and rises in underneath as the splash clears.
    val welcomeIn =
        if (!showing) 1f else max(sk, V.ease.transform(seg(v, SPLASH_MOVE_AT + 150, 350)))
    // The content's own mark stays hidden while the splash mark is in flight.
    val flying = showing && !reduced && sk == 0f

    var target by remember { mutableStateOf<Rect?>(null) }
    var source by remember { mutableStateOf<Rect?>(null) }
    val rise = with(LocalDensity.current) { SPLASH_RISE.toPx() }

    Box(Modifier.fillMaxSize()) {
        // The slot's root bounds are the flight target. It stays invisible while the splash mark
        // is flying, so only one mark shows.
        val markSlot = Modifier.onGloballyPositioned { target = it.boundsInRoot() }.graphicsLayer { alpha = if (flying) 0f else 1f }
        Box(Modifier.fillMaxSize().graphicsLayer {
            alpha = welcomeIn
            translationY = if (reduced) 0f else (1f - welcomeIn) * rise
        }) {
            content(markSlot)
        }
        if (showing) {
            val interaction = remember { MutableInteractionSource() }
            Column(
                probe(Modifier.fillMaxSize(), "splash")
                    .clickable(interaction, null, onClickLabel = "Skip", onClick = { onDone() })
                    .semantics { contentDescription = "Welcome to Northwind. Tap to continue." }
                    .graphicsLayer { alpha = 1f - sk },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(1f))
                // Both bounds are null until the first layout pass, so the mark stays put until
                // both are measured.
                val s = source; val g = target
                Box(
                    Modifier.size(SPLASH_MARK)
                        .onGloballyPositioned { source = it.boundsInRoot() }
                        .graphicsLayer {
                            // Fly from the splash slot to the content's slot,
                            // scaling to its size.
                            alpha = if (reduced) 1f - welcomeIn else glide
                            if (s != null && g != null && move > 0f) {
                                translationX = (g.center.x - s.center.x) * move
                                translationY = (g.center.y - s.center.y) * move
                                // The scale comes from the width ratio alone. For example, a 52 dp
                                // slot at move 0.5 gives 1 + (0.5 − 1) × 0.5 = 0.75.
                                scaleX = 1f + ((g.width / s.width) - 1f) * move
                                scaleY = scaleX
                            }
                        },
                ) {
                    // Phase 2: the beacon trace plays once after the glide.
                    RentafenAppMark(
                        SPLASH_MARK,
                        MarkState.STILL,
                        assemble = glide,
                        beaconAt = if (reduced || v < SPLASH_GLIDE_MS) 1f else seg(v, SPLASH_GLIDE_MS, SPLASH_BEACON_MS),
                    )
                }
                Spacer(Modifier.height(26.dp))
                // The wordmark fades in after the glide and out as the move starts.
                val out = if (reduced) 1f - welcomeIn else V.ease.transform(seg(v, SPLASH_GLIDE_MS, 400)) *
                    (1f - seg(v, SPLASH_MOVE_AT, SPLASH_WORD_OUT_MS))
                // The wordmark fades in over 400 ms from v = 600, then fades out over 150 ms from
                // v = 1600.
                Box(Modifier.graphicsLayer { alpha = out }) { Wordmark(36.dp) }
                // The unequal weights place the mark and wordmark slightly above centre.
                Spacer(Modifier.weight(1.25f))
            }
        }
    }
}

/**
 * A scrolling column whose content is at least as tall as the viewport, so it
 * fills the screen when it fits and scrolls when it doesn't.
 */
@Composable
fun FillHeightColumn(horizontalPadding: Dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The viewport height is read outside verticalScroll, because inside it the height is
        // unbounded.
        val viewportHeight = maxHeight
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = horizontalPadding),
        ) {
            // The minimum height lets content fill the screen when short and scroll when taller.
            Column(
                Modifier.fillMaxWidth().heightIn(min = viewportHeight).then(modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content,
            )
        }
    }
}
