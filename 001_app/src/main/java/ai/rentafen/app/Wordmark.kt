package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

@Composable
fun Wordmark(lineHeight: Dp, color: Color = V.T1, modifier: Modifier = Modifier) {
    // Width follows the glyph's aspect ratio.
    val width = lineHeight * 2.2679286f
    // A 24.dp line gives a width of about 54.4.dp.
    Image(RentafenWordmark.vector, "rentafen", modifier.height(lineHeight).width(width),
        colorFilter = ColorFilter.tint(color))
}

/**
 * The wordmark driven by a [MarkState]. Falls back to the plain [Wordmark] when there is no state
 * or [MARK_GLYPH] is set.
 *
 * [WordLight] says what to draw (sweep period, done, dimmed); this only owns the timing, and
 * holds the sweep when reduce motion is on.
 */
@Composable
fun AgentWordmark(
    lineHeight: Dp,
    state: MarkState? = null,
    color: Color = V.T1,
    tone: MarkTone? = MarkTone.AUTO,
    modifier: Modifier = Modifier,
) {
    if (MARK_GLYPH || state == null) { Wordmark(lineHeight, color, modifier); return }

    val reduce = reduceMotion()
    val (layerPeriod, done, dimmed) = WordLight.layer(state)
    val period = if (reduce) null else layerPeriod

    // One clock paces the whole cycle.
    val clock = remember { Animatable(1f) }
    val pulse = remember { Animatable(0f) }
    val periodNow by rememberUpdatedState(period)

    // Keyed on Unit so a period change never restarts the loop mid-sweep; the loop reads the
    // latest period through periodNow instead.
    LaunchedEffect(Unit) {
        while (true) {
            val p = periodNow
            // With no period (reduce motion, or a state without a sweep) the clock parks at 1,
            // which hides the sweep copy until a period arrives.
            if (p == null) {
                clock.snapTo(1f)
                snapshotFlow { periodNow }.first { it != null }
                continue
            }
            clock.snapTo(0f)
            // A sweep takes 70% of the period and the rest 30%; a 2000 ms period gives a 1400 ms
            // sweep and up to 600 ms of rest.
            clock.animateTo(1f, tween((p * 0.7f).toInt(), easing = WordLight.EASE))
            // The rest between sweeps, cut short as soon as the period changes.
            withTimeoutOrNull((p * 0.3f).toLong()) {
                // The clock stays at 1 during the rest, so the sweep copy is hidden then too.
                snapshotFlow { periodNow }.first { it == null || it != p }
            }
        }
    }

    LaunchedEffect(done, reduce) {
        if (!done) { pulse.snapTo(0f); return@LaunchedEffect }
        if (reduce) { pulse.snapTo(0f); return@LaunchedEffect }
        // Snapping to 0 first restarts the swell from zero if it is relaunched mid-pulse.
        pulse.snapTo(0f)
        // Rises to 0.55 over 280 ms, then falls back over 520 ms, 800 ms in all.
        pulse.animateTo(0.55f, tween(280))
        pulse.animateTo(0f, tween(520))
    }

    // Dimmed states fade the word down a step.
    val dim by animateFloatAsState(if (dimmed) 0.78f else 1f,
        animationSpec = motionTween(240), label = "word-dim")

    // The highlight sits between DARK and LIGHT by the tone's lightness at the current day
    // fraction.
    val hi = lerp(WordLight.DARK, WordLight.LIGHT, MarkLight.lightness(tone ?: MarkTone.AUTO, VColours.dayFraction))

    Box(modifier.semantics { contentDescription = "rentafen" }, contentAlignment = Alignment.TopStart) {
        // Base: the committed colour, faded down when dim.
        Wordmark(lineHeight, color, Modifier.graphicsLayer { alpha = dim })

        // The sweep: a copy in the highlight colour, masked by a gradient band that travels with the clock.
        Wordmark(lineHeight, hi,
            Modifier
                .graphicsLayer {
                    compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
                    // Offscreen so the DstIn mask only cuts this copy; shown only while the clock runs.
                    alpha = if (clock.value < 1f) 1f else 0f
                }
                .drawWithContent {
                    drawContent()
                    val (s, e) = WordLight.line(clock.value, size.width, size.height)
                    // Only the first three stops are read, so STOPS needs at least three entries.
                    val stops = WordLight.STOPS.toList()
                    drawRect(
                        Brush.linearGradient(
                            stops[0] to Color.Transparent,
                            stops[1] to Color.Black,
                            stops[2] to Color.Transparent,
                            start = s,
                            end = e,
                        ),
                        blendMode = androidx.compose.ui.graphics.BlendMode.DstIn,
                    )
                })

        // The swell when done: a brief brightening, alpha only.
        Wordmark(lineHeight, hi, Modifier.graphicsLayer { alpha = pulse.value })
    }
}
