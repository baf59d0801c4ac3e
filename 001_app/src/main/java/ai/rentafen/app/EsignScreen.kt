package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import net.seq1.kit.ui.motionTween

private val PAD_INK = Color(18, 22, 38)

@Composable
fun EsignOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val e = st.esign
    val shown by animateFloatAsState(
        targetValue = if (e != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "esign-shown"
    )
    // Keeps the last state so the body can still be drawn while the overlay fades out.
    val last = remember { arrayOfNulls<EsignState>(1) }
    if (e != null) { last[0] = e }
    val draw = e ?: last[0]
    if (draw == null || (e == null && shown == 0f)) {
        // Once closed and fully faded, the cached state is dropped so a later open never briefly
        // draws stale content.
        if (e == null && shown == 0f) { last[0] = null }
        return
    }
    // Back is consumed only while the sheet is open and not busy; during the fade-out it passes
    // through to whatever is underneath.
    BackHandler(enabled = e != null && !e.busy, onBack = remember(engine) { { engine.closeEsign() } })
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = shown; translationY = (1f - shown) * 40f }
            .background(V.ink)
            .probe("esign")
            .testTag("rentafen-esign")
            .scrimTaps(),
        contentAlignment = Alignment.TopStart
    ) {
        // During the fade-out this is the last open state, never null.
        EsignBody(engine, draw, platform)
    }
}
