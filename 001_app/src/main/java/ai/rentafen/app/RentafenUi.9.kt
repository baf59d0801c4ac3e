package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween

@Composable
private fun AgentSheet(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // Animates between 0 (closed) and 1 (open) over 600. While closing, p stays above 0 until the
    // slide ends, so the content stays composed during the exit.
    val p by animateFloatAsState(
        if (st.sheetOpen) 1f else 0f,
        motionTween(600, V.ease),
        label = "sheet"
    )
    // Moves only the drawn layer, so layout stays put. With p = 0 the sheet shifts down by its
    // full height and sits off view; with p = 0.5 it shifts by half its height.
    Box(
        modifier
            .fillMaxSize()
            .padding(top = 12.dp)
            .probe("sheet")
            .graphicsLayer { translationY = (1f - p) * size.height }
    ) {
        // Only compose the sheet's content while it is at least partly visible.
        if (p > 0f) {
            AgentThread(
                engine,
                st,
                platform,
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(topStart = V.rSheet, topEnd = V.rSheet))
                    .background(V.s1)
                    .drawTopArcLine(V.rSheet)
                    // Keep taps on the sheet from falling through to what lies beneath.
                    .pointerInput(Unit) { detectTapGestures { } },
                inPane = false
            )
        }
    }
}
