package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion
import kotlin.time.TimeSource

const val RISE_DP: Int = 10

// Monotonic mark taken when this file's class is first loaded.
internal val MONO_START = TimeSource.Monotonic.markNow()

const val THREAD_OPEN_WINDOW_MS: Long = 600L

/**
 * One-shot entrance reveal — rise + fade (+ an optional gentle scale-up),
 * then settle. On appear only (no exit animation, no infinite loops).
 */
@Composable
fun RiseIn(enabled: Boolean, content: @Composable () -> Unit) =
    Entrance(enabled, 420, RISE_DP.dp, 1f, content)

/**
 * Gated variant: whether the reveal runs is asked of [gate] once per `key`
 * and remembered until the key changes.
 */
@Composable
fun RiseIn(gate: ArrivalGate, key: Any, content: @Composable () -> Unit) {
    // Keyed remember: the gate is asked again only when key changes, not on every recomposition.
    val arrived = remember(key) { gate.arrived(key) }
    RiseIn(arrived, content)
}

@Composable
fun Entrance(
    enabled: Boolean,
    ms: Int,
    rise: Dp,
    scaleFrom: Float,
    content: @Composable () -> Unit,
) {
    val reduced = reduceMotion()
    // Reduced motion and disabled both start at the final values, so no
    // animation runs when the effect below flips the state.
    val shown = remember { mutableStateOf(!enabled || reduced) }
    // Runs once after first composition. Flipping the target from 0 to 1 here is what starts the
    // tween. If shown began true, the target stays 1 and nothing animates.
    LaunchedEffect(Unit) { shown.value = true }
    val pState = animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = motionTween(ms, V.ease),
        label = "entrance",
    )
    // graphicsLayer, not Modifier.offset/scale: the animated value is read in
    // the layer block, so rise/fade/scale all follow the same progress `p`.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(pState, rise, scaleFrom) {
        {
            val p = pState.value
            val k = 1f - p
            alpha = p
            translationY = k * rise.toPx()
            if (scaleFrom != 1f) {
                // Moves linearly from scaleFrom to 1. With scaleFrom 0.9: p=0 gives 0.9, p=0.5
                // gives 0.95, p=1 gives 1.
                val s = 1f - (1f - scaleFrom) * k
                scaleX = s
                scaleY = s
            }
            // Scaling pivots on the top-left corner, so the top and left edges stay fixed.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
    Box(modifier = Modifier.graphicsLayer(layerBlock)) {
        content()
    }
}
