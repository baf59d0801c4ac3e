package ai.rentafen.app

import androidx.compose.runtime.DisposableEffectResult

/** Cancels dictation when the effect leaves the composition. */
class DictationCancelEffect(private val d: DictationController?) : DisposableEffectResult {
    /**
     * With no controller, disposal does nothing.
     */
    override fun dispose() { d?.cancel() }
}
