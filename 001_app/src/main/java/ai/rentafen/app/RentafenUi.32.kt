package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.seq1.kit.ui.Sizes

// Shell content: picks the layout for the available width and places the trips rail,
// the panes and the sheets.
@Composable
private fun BoxWithConstraintsScope.ShellContent(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    val window = maxWidth
    val layout = WideLayout.of(maxWidth)

    // Tell the engine which layout tier we are in; re-runs when the tier changes.
    LaunchedEffect(layout) {
        engine.propagate(EngineCommand.SetLayoutTier(layout.tierLabel))
    }

    if (layout == WideLayout.PHONE) {
        // Phone: a single column.
        ShellColumn(engine, st, platform, layout)
    } else {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Rail width comes from the whole window width, not from what is left after the rule
            // and the other panes.
            TripsRail(engine, st, Modifier.width(WideLayout.railWidth(window)))

            PaneRule()

            // The centre pane takes the remaining width; its content is capped at
            // [Sizes.measurePage] and centred within it.
            Box(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // fillMaxSize fills only up to the measurePage cap, and the outer TopCenter box
                // centres the narrower result.
                Box(
                    Modifier.widthIn(max = Sizes.measurePage)
                        .fillMaxSize()
                        .probe("wide-centre"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ShellColumn(engine, st, platform, layout)
                }
            }

            // Only the three-pane tier gets the agent pane and its second rule. Other wide tiers
            // keep two panes.
            if (layout == WideLayout.THREE) {
                PaneRule()
                AgentPane(engine, st, platform, Modifier.width(WideLayout.agentWidth(window)))
            }
        }
    }

    // Full-screen overlays sit above every layout.
    ClientCallSheet(engine)

    // Drawn last, so the help sheet stacks above the client call sheet when both are showing.
    HelpSheetOverlay(engine)
}
