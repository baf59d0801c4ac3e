/*
 * Renders a range indicator by splitting a full-size row's width into weighted parts: a leading
 * gap, a filled segment and a trailing gap, so lo and hi act as fractions of the width. The
 * segment then scales in once after it first appears.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween

// Draws a horizontal bar whose filled segment spans from lo to hi and animates in once it first appears.
@Composable
private fun RangeBar(lo: Float, hi: Float, color: Color) {
    // The filled segment animates from 0 to full once it first appears (count-up feel).
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once on entering composition, switching the animation target from 0
    // to 1.
    LaunchedEffect(Unit) { shown = true }
    val barFraction by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = motionTween(420, V.ease, 200),
        label = "bar"
    )
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weights must be positive, so a zero lo skips the spacer. For example, lo 0.25 and hi 0.6
        // give weights 0.25, 0.35 and 0.4.
        if (lo > 0f) Spacer(Modifier.weight(lo.coerceIn(0.001f, 1f)))
        // The 0.02 floor keeps an empty or inverted range visible as a sliver. Scaling in the
        // graphics layer leaves layout unchanged, so the gaps never shift while the bar grows.
        Box(
            Modifier
                .weight((hi - lo).coerceIn(0.02f, 1f))
                .fillMaxHeight()
                .graphicsLayer { scaleX = barFraction }  // bar grows in as if counting up
                .clip(RoundedCornerShape(3.dp))
                .background(color)
        )
        // The trailing gap is dropped when hi reaches 1.
        if (hi < 1f) Spacer(Modifier.weight((1f - hi).coerceIn(0.001f, 1f)))
    }
}
