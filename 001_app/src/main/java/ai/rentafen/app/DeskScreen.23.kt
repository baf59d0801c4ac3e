/*
 * Renders the desk screen from the engine's state flow and recomposes on each new state. It
 * attaches the engine once, calls the host back when the desk stops being shown, and crossfades
 * between sign-in and a board picked by line type.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.seq1.kit.ui.motionTween

@Composable
fun RentafenDeskApp(engine: DeskEngine, onLeave: (() -> Unit)? = null) {
    val st by engine.state.collectAsState()
    // Keyed on Unit, so attach runs once per entry into composition, with the state read at that
    // first composition.
    LaunchedEffect(Unit) {
        engine.attach(st)
    }
    // Hand control back to the host once the desk is no longer shown.
    val leaving = onLeave != null && !st.showsDesk()
    // Keyed on leaving, so onLeave fires once when it turns true, not on every recomposition while
    // it stays true.
    LaunchedEffect(leaving) {
        if (leaving) onLeave?.invoke()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(V.ink)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The target is only the signed-out flag, so a switch between the handset and desk boards
        // swaps content without a fade.
        Crossfade(
            targetState = st.mode == DeskMode.SIGNED_OUT,
            animationSpec = motionTween(240),
            label = "desk-signin",
        ) { out ->
            when {
                out -> DeskSignIn(engine, st, onLeave)
                st.line.isHandset -> HandsetBoard(engine, st)
                else -> DeskBoard(engine, st)
            }
        }
    }
}
