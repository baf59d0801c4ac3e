/*
 * Builds the bottom action button of the e-sign flow and the small lambdas that other layouts pass
 * to graphicsLayer and semantics modifiers. The button picks its label, enabled state and handler
 * from the current stage and from flags on EsignState. Suspending work goes into coroutines on the
 * given scope, while the other handlers call the engine directly.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The action button for one e-sign stage, centred in the space it is given.
@Composable
private fun EsignStageAction(e: EsignState, scope: CoroutineScope, engine: RentafenEngine, stage: EsignStage) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        when (stage) {
            // While loading, an empty full-size box keeps the slot filled without offering any
            // action.
            EsignStage.LOADING -> Box(Modifier.fillMaxSize())
            // Continue stays disabled until the reader reaches the end, and again while a request
            // is busy.
            EsignStage.READ -> WidePill("Continue", true, e.reachedEnd && !e.busy) { scope.launch { readContinue(engine) } }
            EsignStage.CONSENT -> WidePill("Continue", true, e.consented && !e.busy) { engine.esignContinueFromConsent() }
            // The label changes while busy, but whether the button is enabled depends only on
            // canSign.
            EsignStage.SIGN -> WidePill(if (e.busy) "Waiting for your phone…" else "Sign", true, e.canSign) { scope.launch { signFlow(engine) } }
            EsignStage.RESULT -> WidePill("Done", true) { engine.closeEsign() }
            EsignStage.REFUSED -> {
                // Only the reason "step_up" offers a recovery; any other reason, including null,
                // just closes.
                if (e.reason == "step_up") WidePill("Email me a code", true) { scope.launch { stepUpFlow(engine) } }
                else WidePill("Close", false) { engine.closeEsign() }
            }
        }
    }
}

// Keeps the paper option in the layout but invisible unless it applies.
private fun paperAlpha(paper: Boolean): GraphicsLayerScope.() -> Unit = {
    alpha = if (paper) 1f else 0f
}

private val paperSemantics: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Prefer paper? Print, sign and scan it instead"
}

/**
 * The value is read inside the layer block, so an animated State updates alpha at draw time.
 */
private fun stepAlpha(a: State<Float>): GraphicsLayerScope.() -> Unit = {
    alpha = a.value
}

/**
 * For example, i=0, w="Read" and on=true give "Step 1 of 3, Read, current", since on is checked
 * before done.
 */
private fun stepSemantics(i: Int, w: String, on: Boolean, done: Boolean): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Step ${i + 1} of 3, " + w + (if (on) ", current" else if (done) ", done" else "")
}

/**
 * Each toggle launches its own coroutine to record consent on the engine.
 */
private fun consentToggle(scope: CoroutineScope, engine: RentafenEngine): (Boolean) -> Unit = { v ->
    scope.launch { engine.esignSetConsent(v) }
}
