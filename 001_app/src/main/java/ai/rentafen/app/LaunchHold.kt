package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

// How far the held mark and wordmark drift up while the launch phase is leaving.
val LAUNCH_DRIFT: Dp = 6.dp

// Edge length of the launch mark.
private val LAUNCH_MARK: Dp = 104.dp

/**
 * The launch hold: the app mark, then the wordmark, each faded in on the
 * frame clock through [LaunchTimeline]. [onShown] is called once the first
 * frame has been drawn.
 */
@Composable
fun LaunchHold(onShown: () -> Unit = {}) {
    // With reduced motion the timeline returns the beats' held values.
    val reduced = reduceMotion()
    // Milliseconds since the first frame of the hold.
    val t = remember { mutableLongStateOf(0L) }
    // The effect is keyed on Unit and never restarts, so it reads the latest onShown through this
    // state instead of the one captured at first composition.
    val currentOnShown by rememberUpdatedState(onShown)
    LaunchedEffect(Unit) {
        // The first frame's time becomes the origin, so t is 0 on that frame and onShown runs once
        // per entry into composition.
        val start = withFrameMillis { it }
        currentOnShown()
        while (true) {
            // Runs every frame until the effect is cancelled when the hold leaves composition.
            withFrameMillis { t.longValue = it - start }
        }
    }
    // 0 through the hold, 1 once the launch phase is leaving; reduced motion
    // keeps the held form still.
    val leaving = LocalPhaseLeaving.current
    // Under reduced motion the target stays 0, so the group never moves.
    val drift by animateFloatAsState(
        targetValue = if (leaving && !reduced) 1f else 0f,
        animationSpec = motionTween<Float>(240, V.ease),
        label = "launch-drift",
    )
    val density = LocalDensity.current
    // translationY takes pixels; at density 3 the 6dp drift is 18px.
    val driftPx = with(density) { LAUNCH_DRIFT.toPx() }
    Column(
        modifier = probe(Modifier.fillMaxSize(), "launch-hold")
            .semantics(mergeDescendants = false) {
                contentDescription = "Opening Harbor"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weights of 1 above and 1.25 below place the mark group just above
        // the vertical centre.
        Spacer(Modifier.weight(1f))
        // Mark, gap and wordmark drift as one; the spacers around them stay fixed.
        Column(
            modifier = Modifier.graphicsLayer {
                // Negative moves up; at drift 0.5 and 18px the group sits 9px above its resting
                // place.
                translationY = -drift * driftPx
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = probe(Modifier.size(LAUNCH_MARK), "launch-mark").graphicsLayer {
                    // Read inside the layer block, so each frame's fill value reaches the mark's
                    // alpha.
                    alpha = LaunchTimeline.fill(t.longValue, reduced)
                },
            ) {
                RentafenAppMark(
                    size = LAUNCH_MARK,
                    state = MarkState.STILL,
                    color = VPalette.night.t1,
                    assemble = LaunchTimeline.fill(t.longValue, reduced),
                    beaconAt = LaunchTimeline.beacon(t.longValue, reduced),
                    tone = MarkTone.DARK,
                )
            }
            Spacer(Modifier.height(26.dp))
            Box(
                modifier = probe(Modifier, "launch-word").graphicsLayer {
                    alpha = LaunchTimeline.word(t.longValue, reduced)
                },
            ) {
                Wordmark(lineHeight = 36.dp, color = VPalette.night.t1)
            }
        }
        // With 900px of free height the spacers take 400px above and 500px below.
        Spacer(Modifier.weight(1.25f))
    }
}

/**
 * The launch hold's surface: a full-size night ink background behind [content].
 */
@Composable
fun LaunchBackdrop(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(VPalette.night.ink),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
