/*
 * Shows the dictation state in one dock-height row. While recording, it shows animated level bars,
 * a label and an elapsed clock; in any other phase, it shows a "Writing it down" label with a
 * highlight sweeping across it. The sweep needs the label's measured pixel width, which
 * onSizeChanged writes back into remembered state, so the first frame draws plain text and later
 * frames draw the gradient.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.seq1.kit.ui.motionTween

@Composable
private fun DictationStatus(dict: DictationController, reduced: Boolean) {
    val t = LocalVType.current
    Row(
        modifier = Modifier.fillMaxWidth().height(V.dockHeight)
            .probe("dictation-status"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only RECORDING gets the bars and clock; every other phase falls to the transcribing
        // branch.
        if (dict.phase == DictationPhase.RECORDING) {
            // Recording: level bars, label and elapsed clock.
            // One bar per BAR_K factor, scaled by the animated input level.
            val lvl by animateFloatAsState(
                targetValue = dict.level,
                animationSpec = motionTween(140, LinearEasing),
                label = "bars"
            )
            Row(
                Modifier.height(18.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bars scale about their centre, so each grows up and down from the middle; e.g. k
                // = 0.5 at level 0.8 gives scaleY 0.4, about 7 dp of the 18 dp box, and level 0
                // collapses every bar.
                BAR_K.forEach { k ->
                    Box(
                        Modifier.width(3.dp).height(18.dp)
                            .graphicsLayer { scaleY = k * lvl }
                            .clip(RoundedCornerShape(2.dp))
                            .background(listeningBar)
                    )
                }
            }
            Box(Modifier.width(12.dp))
            BasicText("Listening", style = t.sans(15.sp, V.t2), maxLines = 1)
            // The weighted spacer takes all free width, pushing the clock to the row's end.
            Box(Modifier.weight(1f))
            // Tabular figures keep every digit the same width, so the clock doesn't shift as the
            // seconds change.
            BasicText(
                DictationRules.clock(dict.elapsedSeconds),
                style = t.sans(14.sp, V.t3).copy(fontFeatureSettings = "tnum"),
                maxLines = 1
            )
            Box(Modifier.width(8.dp))
        } else {
            // Transcribing: a bright band sweeps across the text every 1.7s;
            // plain text-2 when motion is reduced or the width is not yet measured.
            var width by remember { mutableIntStateOf(0) }
            // The transition is created whenever this branch runs; when the sweep is off, its
            // value is simply not read.
            val inf = rememberInfiniteTransition(label = "writing")
            val band by inf.animateFloat(
                0f, 1f,
                infiniteRepeatable(
                    tween(1700, easing = LinearEasing), repeatMode = RepeatMode.Restart
                ),
                label = "band"
            )
            val style = if (!reduced && width != 0) {
                val bw = width.toFloat()
                // band start moves from -0.6w to 1.0w; the band is 0.6w wide
                val bx = -0.6f * bw + band * (1.6f * bw)
                // It is brightest at the band's middle; outside startX..endX the default clamp
                // tiling extends V.t3, so the rest of the text stays dim.
                t.sans(15.sp, V.t3).copy(
                    brush = Brush.horizontalGradient(
                        0f to V.t3, 0.5f to V.t1,
                        1f to V.t3,
                        startX = bx, endX = bx + 0.6f * bw
                    )
                )
            } else t.sans(15.sp, V.t2)
            BasicText(
                "Writing it down",
                modifier = Modifier.onSizeChanged { width = it.width },
                style = style,
                maxLines = 1
            )
        }
    }
}
