/*
 * Builds the wide layout's agent pane. AgentPane stacks the full-size agent thread and TheDock in
 * one Box, so the dock overlays the thread. TheDock passes DockContent to DockOrCallStrip as a
 * trailing lambda. PaneRule draws the separator between panes.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.seq1.kit.ui.Strokes

@Composable
private fun TheDock(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // The caller's modifier goes on this outer Box, so an alignment from AgentPane's BoxScope
    // positions the whole strip.
    Box(modifier) {
        DockOrCallStrip(engine) {
            DockContent(st, engine, platform)
        }
    }
}

// Hairline vertical divider between panes.
@Composable
private fun PaneRule() {
    Box(Modifier.fillMaxHeight().width(Strokes.hairline).background(V.line))
}

// Agent thread with the dock pinned to its bottom edge.
@Composable
private fun AgentPane(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // The background comes before the inset padding, so the s1 color also fills the top inset
    // while the content starts below it.
    Box(
        modifier
            .fillMaxHeight()
            .background(V.s1)
            .probe("wide-agent")
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
    ) {
        AgentThread(engine, st, platform, Modifier.fillMaxSize(), inPane = true)
        // The dock is declared after the thread, so it draws on top of it.
        TheDock(
            engine, st, platform,
            Modifier.align(Alignment.BottomCenter).padding(bottom = V.dockGap)
        )
    }
}
