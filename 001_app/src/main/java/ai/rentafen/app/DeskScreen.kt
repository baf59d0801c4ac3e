package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.seq1.kit.ui.motionTween

/**
 * The Rentafen double. Entry point into the engine.
 */
@Composable
fun RentafenDeskApp(engine: DeskEngine, onLeave: (() -> Unit)? = null) {
    RentafenTheme { deskScreen(engine, onLeave) }
}

/**
 * The Desk tab, together with its opening surface. It fills the space it is given, and
 * one surface cuts to the next on the shared motion spec instead of snapping.
 */
@Composable
fun DeskInApp(engine: DeskEngine) {
    val t = LocalVType.current
    val st by engine.state.collectAsState()
    // Refresh whenever the mode changes and the engine is still loading.
    LaunchedEffect(st.mode) {
        // The effect restarts only when mode changes, so staying in LOADING after refresh returns
        // does not call refresh again.
        if (st.mode == DeskMode.LOADING) engine.refresh()
    }
    Box(
        modifier = Modifier.fillMaxSize().probe("desk-tab"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Keyed on a Boolean, so only entering or leaving SIGNED_OUT crossfades; moves between
        // other modes recompose DeskBody in place without animating.
        Crossfade(
            targetState = st.mode == DeskMode.SIGNED_OUT,
            animationSpec = motionTween(240),
            label = "desk-tab-opening",
        ) { opening ->
            if (opening) DeskOpening(engine, t) else DeskBody(engine, st, t)
        }
    }
}
