package ai.rentafen.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Extra bottom offset of the agent sheet above the bar.
private val SHEET_DOCK_INSET: Dp = 0.dp

// Bottom inset the pages reserve for the floating dock.
private val FLOATING_DOCK_INSET: Dp = DockGlass.height

@Composable
private fun ShellColumn(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    layout: WideLayout,
) {
    // A fresh scroll position whenever the compare view opens or closes.
    val compareScroll = remember(st.compareOpen) { ScrollState(0) }

    // Children of a Box draw in the order they are declared, so each later sibling covers the
    // earlier ones. Reordering these calls changes what sits on top.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Box(probe(Modifier.fillMaxSize(), "content")) {
                // Pages pad their scroll content by this inset to rest clear of the dock.
                CompositionLocalProvider(LocalPageBottomInset provides FLOATING_DOCK_INSET) {
                    shellColumnContent(st, engine, platform, compareScroll)
                }
            }
            // Shaded band behind the dock, reaching LEAD above the dock inset.
            Box(
                probe(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(FLOATING_DOCK_INSET + EdgeShade.LEAD),
                    "dock-scrim",
                )
                    .background(EdgeShade.bottom()),
            )
            // This layer shares compareScroll with the page content, so both read and move the
            // same scroll position.
            CompareChooseLayer(engine, st, compareScroll, layout != WideLayout.THREE)
            if (layout != WideLayout.THREE) {
                // The chips get the same FLOATING_DOCK_INSET that the pages reserve below their
                // content.
                OptionsChipsLayer(engine, st, FLOATING_DOCK_INSET)
            }
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The bar is declared last in this box, so it draws above the content, the scrim
                // and both layers.
                BottomBar(st.tab, visibleTabs(st)) { engine.onTabSelected(it) }
            }
        }
        // The THREE layout shows neither the agent sheet nor the dock here.
        if (layout != WideLayout.THREE) {
            // With SHEET_DOCK_INSET at 0.dp, the bottom padding is just V.barHeight, so the sheet
            // rests directly on the bar.
            AgentSheet(
                engine, st, platform,
                Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .padding(bottom = V.barHeight + SHEET_DOCK_INSET),
            )

            // Drawn after the sheet so the dock sits on top of it.
            TheDock(
                engine, st, platform,
                Modifier.align(Alignment.BottomCenter).padding(bottom = V.barHeight + V.dockGap),
            )
        }

        // Sheet overlays drawn above the shell.
        AccountSheetOverlay(engine, st)
        EditTripSheetOverlay(engine, st)
        ChangeSheetOverlay(engine, st)
        OptionDetailSheet(engine, st)
        SignedCopySheet(engine, st, platform)
        OperatorPaidSheet(engine, st)
        CancelSheetOverlay(engine, st)
        RefundAddressSheet(engine, st)
        ChooseSheetOverlay(engine, st)
        ShareSheetOverlay(engine, st, platform)
        DeclineSheetOverlay(engine, st)
        // StepUpSheet is declared last, so if it is open alongside another sheet it draws above
        // all of them.
        StepUpSheet(engine, st, platform)
    }
}
