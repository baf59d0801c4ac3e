/*
 * Chooses which screen the app shell shows and holds small helpers for the bottom dock and the
 * step-up sheet. An outer crossfade switches on the selected tab. On the trips tab, an inner
 * crossfade picks one overlay from the AppState flags by a fixed priority. The dock helpers place
 * the composer inside the chat input slot. The step-up helpers launch verification on a coroutine
 * scope and set a layer's alpha from a progress state.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/** The floating dock's height + its distance from the bottom edge; screens pad
 *  their bottom by [FLOATING_DOCK_INSET] to stay clear of it. */
private val FLOATING_DOCK_HEIGHT = 62.h
private val FLOATING_DOCK_BOTTOM = 8.h
/**
 * The inset is the sum of height and bottom gap: 62 + 8 = 70, in the same h units.
 */
private val FLOATING_DOCK_INSET = FLOATING_DOCK_HEIGHT + FLOATING_DOCK_BOTTOM

@Composable private fun dockComposer(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) =
    ComposerDock(engine, st, platform, Modifier)

@Composable private fun dockChatInput(st: AppState, engine: RentafenEngine, platform: RentafenPlatform) =
    ChatInputSlot(st, modifier = Modifier) {
        // The composer is passed as the slot's trailing content lambda.
        dockComposer(engine, st, platform)
    }

private fun shellColumnSelectTab(engine: RentafenEngine, tab: Tab) = engine.selectTab(tab)

/* ---------------------------------------------------------------- screens */

@Composable private fun shellColumnTabs(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    compareScroll: androidx.compose.foundation.ScrollState,
) {
    // Each tab change fades over 240 through motionTween.
    Crossfade(targetState = st.tab, animationSpec = motionTween(240), label = "tab") { tab ->
        when (tab) {
            // Overlay keys: 1 = status, 2 = fee, 3 = compare, 4 = cancel, 0 = none.
            Tab.TRIPS -> Crossfade(
                targetState = when {
                    // The checks run in priority order, not key order. Cancel beats fee, fee beats
                    // status, and status beats compare. So if feeOpen and statusOpen are both
                    // true, the key is 2 and the fee overlay shows.
                    st.cancelOpen -> 4
                    st.feeOpen -> 2
                    st.statusOpen -> 1
                    st.compareOpen -> 3
                    else -> 0
                },
                animationSpec = motionTween(240),
                label = "status",
            ) { over ->
                when (over) {
                    1 -> FlightStatusScreen(engine, st, platform)
                    // A non-null homeSecure swaps the fee screen for the secure screen.
                    2 -> st.homeSecure?.let { SecureScreenView(engine, st, platform, it) } ?: FeeScreenView(engine, st, platform)
                    // The scroll state is hoisted from the caller, so it lives outside this
                    // crossfade content.
                    3 -> CompareScreen(engine, st, compareScroll)
                    4 -> CancelTermsScreen(engine, st, platform)
                    else -> TripScreen(engine, st, platform)
                }
            }
            Tab.WALLET -> WalletScreen(engine, st, platform)
            Tab.ACCOUNT -> AccountScreen(engine, st, platform)
            // Top safe-area inset only; the bottom padding clears the floating dock.
            Tab.DESK -> Box(
                Modifier.windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.safeDrawing.only(androidx.compose.foundation.layout.WindowInsetsSides.Top)).padding(bottom = FLOATING_DOCK_INSET),
                contentAlignment = androidx.compose.ui.Alignment.TopStart,
            ) {
                // When engine.desk is null, an empty full-size box tagged "desk-unavailable" is
                // shown instead.
                engine.desk?.let { DeskInApp(it) } ?: Box(Modifier.fillMaxSize().probe("desk-unavailable"))
            }
        }
    }
}

/* ---------------------------------------------------------------- step-up */

private fun stepUpSheetSubmit(scope: kotlinx.coroutines.CoroutineScope, st: AppState, engine: RentafenEngine, platform: RentafenPlatform, c: String) {
    // Verification runs in the launched coroutine, so this returns at once.
    scope.launch { stepUpVerify(st, engine, c, platform) }
}

private fun stepUpSheetAlpha(progress: androidx.compose.runtime.State<Float>, graphicsLayer: androidx.compose.ui.graphics.GraphicsLayerScope) {
    // Alpha takes whatever progress holds when this runs.
    graphicsLayer.alpha = progress.value
}
