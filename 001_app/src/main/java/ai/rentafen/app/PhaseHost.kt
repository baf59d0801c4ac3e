package ai.rentafen.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.zIndex
import net.seq1.kit.ui.motionTween

/** Cross-dissolve durations: fast out so the leaving screen clears quickly; the phase-in
 *  waits [PHASE_IN_DELAY] (pure time, never a wait-for-signal) before the arriving screen
 *  settles, so the whole move takes [PHASE_TOTAL_MS]. */
internal const val PHASE_OUT_MS = 240
internal const val PHASE_IN_MS = 420
internal const val PHASE_IN_DELAY = 180
/**
 * 180 + 420 = 600 ms; the 240 ms fade-out overlaps the fade-in by 60 ms.
 */
internal const val PHASE_TOTAL_MS = PHASE_IN_DELAY + PHASE_IN_MS

/** True while the screen is the one dissolving away, so its inner sections can defer. */
internal val LocalPhaseLeaving = staticCompositionLocalOf { false }

/**
 * SIGNED_OUT and SIGNING_IN share one screen, so moving between them changes only the state passed
 * in, with no dissolve.
 */
internal fun phaseScreen(phase: Phase): PhaseScreen = when (phase) {
    Phase.SIGNED_OUT, Phase.SIGNING_IN -> PhaseScreen.SIGN_IN
    Phase.RESTORING -> PhaseScreen.LAUNCH
    Phase.FIRST_RUN -> PhaseScreen.FIRST_RUN
    Phase.HOME -> PhaseScreen.HOME
}

/**
 * Hosts the whole phase machine: cross-dissolves between the launch held-frame, the
 * sign-in screen, the first-run welcome, and the home shell, using `AnimatedContent`
 * with fades timed by the motion tokens.
 *
 * The incoming screen is layered above the leaving one; the leaving screen is made inert
 * (no semantics, no touches) while it fades out.
 *
 * **The leaving screen never goes blank.** App state is re-derived while a screen
 * dissolves, so its sections could collapse mid-fade; that is why [content] receives, for
 * a leaving screen, the last state recorded while that screen was the target.
 */
@Composable
internal fun <S> PhaseHost(
    phase: Phase,
    state: S,
    modifier: Modifier = Modifier,
    content: @Composable (PhaseScreen, S) -> Unit,
) {
    val target = phaseScreen(phase)
    // Record the latest state of each target screen, so a leaving screen keeps rendering
    // the state it last had instead of whatever is true now.
    val held = remember { HashMap<PhaseScreen, S>() }
    // Runs on every recomposition, so the target's entry always holds the newest state; entries
    // are never removed, and a screen never recorded falls back to the current state.
    held[target] = state
    val foreground = motionTween<Float>(PHASE_OUT_MS, V.ease)
    val background = motionTween<Float>(PHASE_IN_MS, V.ease, PHASE_IN_DELAY)
    // A null size transform means the container's size is not animated between screens.
    AnimatedContent(
        targetState = target,
        modifier = modifier.fillMaxSize(),
        transitionSpec = { fadeIn(background) togetherWith fadeOut(foreground) using null },
        label = "phase",
    ) { screen ->
        val leaving = screen != target
        Box(
            Modifier
                .fillMaxSize()
                // The incoming screen layers above the leaving one.
                .zIndex(if (leaving) 0f else 1f)
                .then(if (leaving) Modifier.leavingScreen() else Modifier),
        ) {
            CompositionLocalProvider(LocalPhaseLeaving provides leaving) {
                content(screen, if (leaving) held[screen] ?: state else state)
            }
        }
    }
}

/** The outgoing screen stays composed during the transition, so it must explicitly become
 *  inert: its semantics are cleared so accessibility services and automation cannot
 *  discover stale actions, and every pointer event is consumed so no tap reaches it. */
private fun Modifier.leavingScreen(): Modifier = clearAndSetSemantics {}
    .pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // Consuming on the Initial pass marks every change consumed before the leaving
                // screen's own children see it; the loop ends when this modifier leaves the
                // screen.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
