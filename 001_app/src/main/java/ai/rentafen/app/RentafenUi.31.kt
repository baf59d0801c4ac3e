/*
 * Composes the app's root body. It drives a shared day/dark fade from the console theme mode,
 * fills the screen with the ink colour, reserves a bottom panel for the proof keyboard, and stacks
 * the phase host with one slot per top overlay on top of it. The theme flags are written into
 * VColours at the start of composition, before the children below are composed. Horizontal and
 * bottom insets pad the whole stack, while the top inset pads each screen and overlay separately.
 */
package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.ThemeMode
import net.seq1.kit.ui.consoleThemeMode
import net.seq1.kit.ui.motionTween

@Composable
private fun appBodyContent(
    state: State<AppState>,
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    val isDay = consoleThemeMode() == ThemeMode.DAY
    // VColours.blue is reassigned on every recomposition, so it switches directly with the theme
    // mode instead of animating.
    VColours.blue = consoleThemeMode() == ThemeMode.BLUE
    // One shared day progress (1 = day, 0 = dark) that the palette reads through VColours.
    val dayFade = remember {
        // Starting at the current target means no fade runs on first composition. Because remember
        // keeps one Animatable across recompositions, VColours.day is assigned only once.
        Animatable(if (isDay) 1f else 0f)
            .also { VColours.day = it }
    }
    val dayMotion = motionTween<Float>(500, V.ease)
    // Keyed on isDay, so a theme change cancels any running fade and animates from the current
    // value toward 1 or 0 using the 500 tween.
    LaunchedEffect(isDay) {
        dayFade.animateTo(if (isDay) 1f else 0f, dayMotion)
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(V.ink),
    ) {
        // Proof keyboard inset: painted as a panel at the bottom only when it has a height.
        if (ProofKeyboard.height > 0.dp) {
            Box(
                probe(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(ProofKeyboard.height),
                    "proof-keyboard",
                ).background(V.s3),
            )
        }
        // Bottom padding by the keyboard height keeps content above the proof keyboard panel. For
        // example, a 300.dp keyboard shrinks the area by 300.dp before the system bottom inset is
        // added.
        Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = ProofKeyboard.height)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                ),
        ) {
            // The top edge is padded separately so phase screens and overlays sit below the top inset.
            val topInset = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            // The lambda renders each phase screen through topOverlayContent with the top-inset
            // modifier.
            PhaseHost(appStateOf(state).phase, appStateOf(state)) { screen, s ->
                topOverlayContent(topInset, engine, platform, screen, s)
            }
            // Every overlay gets its own keyed slot above the phase host.
            for (o in TopOverlay.entries) key(o) {
                // These boxes come after PhaseHost in the same parent, so they draw over it.
                // key(o) ties each slot's composition state to its enum entry.
                Box(topInset) {
                    // This when is exhaustive over TopOverlay, so every new entry needs a branch
                    // here.
                    when (o) {
                        TopOverlay.ESIGN -> EsignOverlay(engine, appStateOf(state), platform)
                        TopOverlay.DOCUMENT -> DocumentOverlay(engine, appStateOf(state), platform)
                        TopOverlay.TRAVELLER_FORM -> TravellerFormOverlay(engine, appStateOf(state), platform)
                        TopOverlay.SCAN ->
                            ScanOverlay(engine, appStateOf(state), platform)
                    }
                }
            }
        }
    }
}
