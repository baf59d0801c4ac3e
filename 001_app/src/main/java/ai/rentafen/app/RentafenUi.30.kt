package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Draws the screen for the current phase. The tap target rides in as [top], a Modifier
 * applied by the page frame or by the Box around the launch hold.
 */
@Composable
private fun PhaseContent(
    top: Modifier,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    screen: PhaseScreen,
    s: AppState,
) {
    when (screen) {
        PhaseScreen.FIRST_RUN -> PageMeasure(top) { FirstRunScreen(engine, s, platform) }
        PhaseScreen.SIGN_IN -> PageMeasure(top) { HandoffScreen(engine, s) }
        // remember(engine) keeps one launchHeld reference until engine changes; top goes on the
        // inner Box, so the hold carries the tap target, not the backdrop.
        PhaseScreen.LAUNCH -> LaunchBackdrop { Box(modifier = top) { LaunchHold(remember(engine) { engine::launchHeld }) } }
        // HOME ignores top, so Shell gets no tap target.
        PhaseScreen.HOME -> Shell(engine, s, platform)
    }
}

/** Reads the current app state out of its State holder. */
private fun currentState(st: State<AppState>): AppState = st.value
